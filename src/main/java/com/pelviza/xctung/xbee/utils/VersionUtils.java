package com.pelviza.xctung.xbee.utils;

import java.util.regex.Pattern;

/**
 * The results are 0, 1 and 2, not a negative/zero/positive ordering. -1 means a string was
 * invalid.
 */
public class VersionUtils {

    // =========================================================================
    // Public Fields.
    // =========================================================================
    /**
     * Represents equality in a version comparison.
     * <p>
     * If two XBee versions are equal, this field will be returned after
     * comparing them using the {@code compareVersions} or {@code compareHexVersions} methods.
     * </p>
     *
     */
    public static final int VERSION_COMP_EQUAL = 0;
    /**
     * Represents superiority in a version comparison.
     * <p>
     * If the first XBee version is greater than the second one, this field will
     * be returned after comparing them using the {@code compareVersions} or {@code compareHexVersions} methods.
     * </p>
     *
     */
    public static final int VERSION_COMP_GREAT = 1;
    /**
     * Represents inferiority in a version comparison.
     * <p>
     * If the first version is lesser than the second one, this field will be
     * returned after comparing them using the {@code compareVersions} or {@code compareHexVersions} methods.
     * </p>
     *
     */
    public static final int VERSION_COMP_LESS = 2;

    // =========================================================================
    // Public Methods.
    // =========================================================================

    /**
     * Compares two version strings.
     * <p>
     * The version format must be of 2 or more numeric parts separated by dot (example: 1.2.3).
     * </p>
     *
     * @param firstVersion The first version string.
     * @param secondVersion The second version string.
     *
     * @return The result of the comparison {@link #VERSION_COMP_GREAT,
     *         VERSION_COMP_LESS, VERSION_COMP_EQUAL } or -1 if some of the
     *         version strings does not have a valid format.
     */
    public static int compareVersions(String firstVersion, String secondVersion) {
        // Both strings need at least two dot-separated digit groups. "1" and "1.2a" give -1.
        if (!isVersionString(firstVersion) || !isVersionString(secondVersion))
            return -1;

        String[] firstVersionLevels = firstVersion.split("\\.");
        String[] secondVersionLevels = secondVersion.split("\\.");

        // The shorter version is padded with zeros, so "1.2" equals "1.2.0".
        int maxVersionLength = Math.max(firstVersionLevels.length, secondVersionLevels.length);
        int[] pFirstVersion = new int[maxVersionLength];
        int[] pSecondVersion = new int[maxVersionLength];

        for (int i = 0; i < maxVersionLength; i++) {
            pFirstVersion[i] = 0;
            pSecondVersion[i] = 0;
        }

        // A part above Integer.MAX_VALUE passes the pattern but makes parseInt throw
        // NumberFormatException.
        for (int i = 0; i < firstVersionLevels.length; i++)
            pFirstVersion[i] = Integer.parseInt(firstVersionLevels[i]);
        for (int i = 0; i < secondVersionLevels.length; i++)
            pSecondVersion[i] = Integer.parseInt(secondVersionLevels[i]);

        // The first differing level, read left to right, decides. Levels compare as numbers, so
        // "1.10" is greater than "1.9".
        for (int i = 0; i < maxVersionLength; i++) {
            if (pFirstVersion[i] > pSecondVersion[i])
                return VERSION_COMP_GREAT;
            else if (pFirstVersion[i] < pSecondVersion[i])
                return VERSION_COMP_LESS;
        }

        return VERSION_COMP_EQUAL;
    }

    /**
     * Checks if the given version string has a valid version format.
     *
     * @param version The version string to check.
     *
     * @return {@code true} if the version string has a valid version format, {@code false} otherwise.
     */
    public static boolean isVersionString(String version) {
        // Must match the whole string. Leading zeros are allowed, so "01.2" compares equal to
        // "1.2".
        String pattern = "([0-9]+)(\\.[0-9]+)+";
        return Pattern.matches(pattern, version);
    }

    /**
     * Compares two HEX version strings.
     * <p>
     * The version format must be a hex string (example: 1A3F).
     * </p>
     *
     * @param firstVersion The first version string.
     * @param secondVersion The second version string.
     *
     * @return The result of the comparison {@link #VERSION_COMP_GREAT,
     *         VERSION_COMP_LESS, VERSION_COMP_EQUAL } or -1 if some of the
     *         version strings does not have a valid format.
     */
    public static int compareHexVersions(String firstVersion, String secondVersion) {
        int intfirstVersion, intsecondVersion;
        try {
            // Letters in either case and a leading sign are accepted. An empty string, or a value
            // above 7FFFFFFF such as "FFFFFFFF", returns -1.
            intfirstVersion = Integer.parseInt(firstVersion, 16);
            intsecondVersion = Integer.parseInt(secondVersion, 16);
        } catch (NumberFormatException e) {
            return -1;
        }

        // Compared as numbers, so "0A" equals "A".
        if (intfirstVersion > intsecondVersion)
            return VERSION_COMP_GREAT;
        else if (intfirstVersion < intsecondVersion)
            return VERSION_COMP_LESS;

        return VERSION_COMP_EQUAL;
    }

}
