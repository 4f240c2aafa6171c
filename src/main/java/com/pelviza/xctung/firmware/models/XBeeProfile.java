package com.pelviza.xctung.firmware.models;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.utils.ParsingUtils;

/**
 * A configuration profile: the firmware to flash, an optional file system to
 * upload and the AT settings to write.
 *
 * <p>The profile is a {@link Properties} file; paths in it are relative to
 * its folder. The keys are: {@code firmware} (path of the firmware definition
 * file), {@code flashFirmware} ({@code different}, the default, {@code always}
 * or {@code never}), {@code modemVersion} (modem version to flash),
 * {@code fileSystem} (folder with the file system tree),
 * {@code fileSystemSecureFiles} (comma separated device paths, relative to
 * the file system root, to upload as secure files), {@code formatFileSystem}
 * and {@code resetSettings} ({@code true} or {@code false}, the default), and
 * {@code setting.<AT>=<value>} for each AT setting.</p>
 */
public class XBeeProfile {

	/**
	 * What to do with the radio firmware of the device when applying the
	 * profile.
	 */
	public enum FlashAction {
		/** Flash the firmware unless the device already has its version. */
		FLASH_DIFFERENT,
		/** Always flash the firmware. */
		FLASH_ALWAYS,
		/** Never flash the firmware. */
		DONT_FLASH
	}

	private static final String SETTING_PREFIX = "setting.";

	private final String profileFileLocation;
	private String firmwarePath;
	private XBeeFirmware firmware;
	private FlashAction flashAction = FlashAction.FLASH_DIFFERENT;
	private String modemVersionName;
	private String fileSystemPath;
	private List<String> secureFiles;
	private boolean formatFileSystem;
	private boolean resetSettings;
	private final Map<String, String> atSettings = new LinkedHashMap<>();

	private XBeeProfile(String profileFileLocation) {
		this.profileFileLocation = profileFileLocation;
	}

	/**
	 * Loads the profile of the given file. The firmware is loaded when first
	 * asked for.
	 *
	 * @param profileFile The profile file.
	 *
	 * @return The profile.
	 *
	 * @throws ParsingException if the file cannot be read or a value is not valid.
	 */
	public static XBeeProfile load(File profileFile) {
		List<String> keys = new ArrayList<>();
		// The keys in file order, so the settings keep the order of the file.
		Properties props = ParsingUtils.loadProperties(profileFile, keys, "profile");
		File folder = profileFile.getAbsoluteFile().getParentFile();
		XBeeProfile profile = new XBeeProfile(profileFile.getAbsolutePath());
		String value = props.getProperty("firmware", "").trim();
		if (!value.isEmpty())
			profile.firmwarePath = ParsingUtils.resolve(folder, value);
		value = props.getProperty("flashFirmware", "different").trim();
		switch (value) {
		case "different":
			profile.flashAction = FlashAction.FLASH_DIFFERENT;
			break;
		case "always":
			profile.flashAction = FlashAction.FLASH_ALWAYS;
			break;
		case "never":
			profile.flashAction = FlashAction.DONT_FLASH;
			break;
		default:
			throw new ParsingException(String.format("Invalid flashFirmware '%s' in profile '%s'.", value,
					profileFile.getPath()));
		}
		value = props.getProperty("modemVersion", "").trim();
		if (!value.isEmpty())
			profile.modemVersionName = value;
		value = props.getProperty("fileSystem", "").trim();
		if (!value.isEmpty())
			profile.fileSystemPath = ParsingUtils.resolve(folder, value);
		value = props.getProperty("fileSystemSecureFiles", "").trim();
		if (!value.isEmpty())
			profile.secureFiles = new ArrayList<>(Arrays.asList(value.split("\\s*,\\s*")));
		profile.formatFileSystem = Boolean.parseBoolean(props.getProperty("formatFileSystem", "").trim());
		profile.resetSettings = Boolean.parseBoolean(props.getProperty("resetSettings", "").trim());
		for (String key : keys) {
			if (key.startsWith(SETTING_PREFIX))
				profile.atSettings.put(key.substring(SETTING_PREFIX.length()).trim().toUpperCase(),
						props.getProperty(key));
		}
		return profile;
	}

	/**
	 * Returns the AT settings of the profile resolved against the given
	 * firmware: the firmware's settings with the profile values as current
	 * values, in the order of the profile.
	 *
	 * @param profile The profile.
	 * @param firmware The firmware of the profile.
	 *
	 * @return The settings to write.
	 *
	 * @throws ParsingException if the firmware has no setting for an AT
	 *         command of the profile.
	 */
	public static List<AbstractXBeeSetting> getATSettingsFromProfile(XBeeProfile profile, XBeeFirmware firmware) {
		List<AbstractXBeeSetting> settings = new ArrayList<>();
		for (Map.Entry<String, String> entry : profile.getATSettings().entrySet()) {
			AbstractXBeeSetting setting = firmware.getSetting(entry.getKey());
			if (setting == null)
				throw new ParsingException(String.format("Setting '%s' of the profile does not exist in firmware %s.",
						entry.getKey(), firmware.getFirmwareVersion()));
			setting.setCurrentValue(entry.getValue());
			settings.add(setting);
		}
		return settings;
	}

	/**
	 * Returns the firmware of the profile, loading it the first time.
	 *
	 * @return The firmware, or {@code null} if the profile names none.
	 *
	 * @throws ParsingException if the firmware definition cannot be loaded.
	 */
	public XBeeFirmware getXBeeFirmware() {
		if (firmware == null && firmwarePath != null)
			firmware = XBeeFirmware.load(new File(firmwarePath));
		return firmware;
	}

	/**
	 * Returns what to do with the radio firmware of the device.
	 *
	 * @return The flash action.
	 */
	public FlashAction getFlashRadioFirmwareAction() {
		return flashAction;
	}

	/**
	 * Returns whether the profile carries a file system.
	 *
	 * @return {@code true} if the profile has a file system folder.
	 */
	public boolean hasFileSystem() {
		return fileSystemPath != null;
	}

	/**
	 * Returns the modem version to flash.
	 *
	 * @return The modem version name, or {@code null}.
	 */
	public String getModemVersionName() {
		return modemVersionName;
	}

	/**
	 * Returns the folder with the file system tree of the profile.
	 *
	 * @return The folder path, or {@code null} if the profile has no file system.
	 */
	public String getAttachedFileSystemPath() {
		return fileSystemPath;
	}

	/**
	 * Returns the files of the file system to upload as secure files.
	 *
	 * @return Device paths relative to the file system root, with forward
	 *         slashes, or {@code null}.
	 */
	public List<String> getFileSystemSecureFiles() {
		return secureFiles;
	}

	/**
	 * Returns whether the file system of the device is formatted before the
	 * upload.
	 *
	 * @return {@code true} to format the file system.
	 */
	public boolean shouldFormatFileSystem() {
		return formatFileSystem;
	}

	/**
	 * Returns the AT settings of the profile.
	 *
	 * @return The values by AT command, in the order of the profile.
	 */
	public Map<String, String> getATSettings() {
		return atSettings;
	}

	/**
	 * Returns whether the settings of the device are restored to their
	 * defaults before writing the profile settings.
	 *
	 * @return {@code true} to restore the defaults first.
	 */
	public boolean shouldResetSettings() {
		return resetSettings;
	}

	@Override
	public String toString() {
		return profileFileLocation;
	}
}
