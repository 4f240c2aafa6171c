package com.pelviza.xctung.firmware.models;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.utils.ParsingUtils;

/**
 * An XBee firmware, as described by its firmware definition file.
 *
 * <p>The definition is a {@link Properties} file. Paths in it are relative to
 * the folder of the definition file, which also holds the cellular modem
 * files ({@code fw_<version>.<ext>}, {@code bl_<version>.<ext>}). The keys
 * are:</p>
 * <ul>
 * <li>{@code hardwareVersion} (required): hexadecimal hardware version, e.g. {@code 0x42}.</li>
 * <li>{@code firmwareVersion} (required): hexadecimal firmware version, e.g. {@code 1009}.</li>
 * <li>{@code binaryFile} (required): base path of the firmware images, without extension.</li>
 * <li>{@code flashPageSize} (required): hexadecimal flash page size, e.g. {@code 0x800}.</li>
 * <li>{@code region}: decimal region id.</li>
 * <li>{@code compatibilityNumber}: hexadecimal compatibility number, 0 by default.</li>
 * <li>{@code updateTimeout}: reset timeout of the update in milliseconds, -1 (unset) by default.</li>
 * <li>{@code bootloaderVersion}: bootloader version that goes with the firmware, e.g. {@code 1.9.2}.</li>
 * <li>{@code bootloaderFile.<TYPE>}: bootloader image for each {@link XBee3BootloaderType}, e.g. {@code bootloaderFile.RF}.</li>
 * <li>{@code gatingVersion}: hexadecimal firmware version the device needs before applying a profile.</li>
 * <li>{@code modemVersion}: cellular modem version the firmware needs, plain or a regular
 *     expression when {@code modemVersionRegex=true}.</li>
 * <li>{@code modemUrl}: download location of the modem firmware ({@code ftp://}, {@code http://} or {@code https://}).</li>
 * <li>{@code modemFiles}: comma separated {@code <version>:<hex compatibility number>} entries.</li>
 * <li>{@code categoryFolder}: folder of the firmware family on the firmware FTP server.</li>
 * <li>{@code usbModemUpdate}, {@code packagedUpdate}: {@code true} or {@code false} (default).</li>
 * <li>{@code setting.<AT>}: an AT setting, see {@link #load(File)}.</li>
 * </ul>
 */
public class XBeeFirmware {

	// Baud rates of the BD register codes 0 to A.
	private static final int[] BAUD_RATES = {1200, 2400, 4800, 9600, 19200, 38400, 57600,
			115200, 230400, 460800, 921600};

	private static final String SETTING_PREFIX = "setting.";
	private static final String BOOTLOADER_FILE_PREFIX = "bootloaderFile.";

	private String definitionFileLocation;
	private String hardwareVersion;
	private String firmwareVersion;
	private String region;
	private String compatibilityNumber = "0";
	private String flashPageSize;
	private int updateTimeout = -1;
	private String binaryFilePath;
	private String bootloaderVersion;
	private int[] bootloaderVersionBytes;
	private final Map<XBee3BootloaderType, String> bootloaderFiles = new LinkedHashMap<>();
	private String gatingVersion;
	private String modemVersion;
	private boolean modemVersionRegex;
	private String modemURL;
	private final List<ModemFileInfo> modemFileInfos = new ArrayList<>();
	private String categoryFolderName = "";
	private boolean usbModemUpdate;
	private boolean packagedUpdate;
	private final ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();

	private int activeNetworkIndex = 1;

	private XBeeFirmware() {
	}

	/**
	 * Loads the firmware described by the given definition file.
	 *
	 * <p>Each AT setting is a key {@code setting.<AT>} whose value is a list
	 * separated by semicolons: the kind ({@code text}, {@code number} or
	 * {@code nocontrol}), the category name, and then options written as
	 * {@code <option> <value>}: {@code name}, {@code description},
	 * {@code default} (the default value, empty when the option has no value),
	 * {@code format} (a {@link Format} name, for text and nocontrol settings)
	 * and {@code default2} (the default value of network 2, which makes the
	 * setting keep one value per network). Settings keep the order of the
	 * file. Example: {@code setting.NI=text;Addressing;name Node Identifier;default;format ASCII}.</p>
	 *
	 * @param definitionFile The firmware definition file.
	 *
	 * @return The firmware.
	 *
	 * @throws ParsingException if the file cannot be read or a value is not valid.
	 */
	public static XBeeFirmware load(File definitionFile) {
		List<String> keys = new ArrayList<>();
		// The keys in file order, so the settings keep the order of the file.
		Properties props = ParsingUtils.loadProperties(definitionFile, keys, "firmware definition");

		XBeeFirmware fw = new XBeeFirmware();
		File definition = definitionFile.getAbsoluteFile();
		File folder = definition.getParentFile();
		fw.definitionFileLocation = definition.getPath();

		String hv = required(props, "hardwareVersion", definitionFile);
		if (hv.toLowerCase().startsWith("0x"))
			hv = hv.substring(2);
		checkHex(hv, "hardwareVersion", definitionFile);
		fw.hardwareVersion = String.format("0x%02X", Integer.parseInt(hv, 16));
		fw.firmwareVersion = checkHex(required(props, "firmwareVersion", definitionFile),
				"firmwareVersion", definitionFile).toUpperCase();
		fw.binaryFilePath = ParsingUtils.resolve(folder, required(props, "binaryFile", definitionFile));
		fw.flashPageSize = checkHex(required(props, "flashPageSize", definitionFile), "flashPageSize",
				definitionFile);
		fw.region = optional(props, "region");
		if (optional(props, "compatibilityNumber") != null)
			fw.compatibilityNumber = checkHex(optional(props, "compatibilityNumber"),
					"compatibilityNumber", definitionFile);
		if (optional(props, "updateTimeout") != null)
			fw.updateTimeout = parseDecimal(optional(props, "updateTimeout"), "updateTimeout", definitionFile);
		fw.bootloaderVersion = optional(props, "bootloaderVersion");
		if (fw.bootloaderVersion != null)
			fw.bootloaderVersionBytes = parseBootloaderVersion(fw.bootloaderVersion, definitionFile);
		if (optional(props, "gatingVersion") != null)
			fw.gatingVersion = checkHex(optional(props, "gatingVersion"), "gatingVersion", definitionFile);
		fw.modemVersion = optional(props, "modemVersion");
		fw.modemVersionRegex = Boolean.parseBoolean(optional(props, "modemVersionRegex"));
		fw.modemURL = optional(props, "modemUrl");
		if (optional(props, "modemFiles") != null)
			parseModemFiles(fw, optional(props, "modemFiles"), definitionFile);
		if (optional(props, "categoryFolder") != null)
			fw.categoryFolderName = optional(props, "categoryFolder");
		fw.usbModemUpdate = Boolean.parseBoolean(optional(props, "usbModemUpdate"));
		fw.packagedUpdate = Boolean.parseBoolean(optional(props, "packagedUpdate"));

		Map<String, XBeeCategory> categories = new LinkedHashMap<>();
		for (String key : keys) {
			if (key.startsWith(BOOTLOADER_FILE_PREFIX)) {
				String typeId = key.substring(BOOTLOADER_FILE_PREFIX.length());
				XBee3BootloaderType type = XBee3BootloaderType.get(typeId);
				if (type == null)
					throw new ParsingException(String.format("Unknown bootloader type '%s' in '%s'.",
							typeId, definitionFile.getPath()));
				fw.bootloaderFiles.put(type, ParsingUtils.resolve(folder, props.getProperty(key).trim()));
			} else if (key.startsWith(SETTING_PREFIX)) {
				fw.settings.add(parseSetting(fw, key.substring(SETTING_PREFIX.length()).trim(),
						props.getProperty(key), categories, definitionFile));
			}
		}
		return fw;
	}

	/**
	 * Parses the setting with the given AT command and definition value.
	 */
	private static AbstractXBeeSetting parseSetting(XBeeFirmware fw, String atCommand, String value,
			Map<String, XBeeCategory> categories, File definitionFile) {
		String[] fields = value.split(";", -1);
		if (atCommand.length() != 2 || fields.length < 2)
			throw new ParsingException(String.format("Invalid setting '%s=%s' in '%s'.", atCommand, value,
					definitionFile.getPath()));
		String kind = fields[0].trim();
		String categoryName = fields[1].trim();
		XBeeCategory category = categories.get(categoryName);
		if (category == null) {
			category = new XBeeCategory(categoryName);
			categories.put(categoryName, category);
		}
		String name = atCommand;
		String description = "";
		String defaultValue = "";
		String defaultValue2 = null;
		Format format = null;
		for (int i = 2; i < fields.length; i++) {
			String field = fields[i].trim();
			if (field.isEmpty())
				continue;
			int space = field.indexOf(' ');
			String option = space < 0 ? field : field.substring(0, space);
			String optionValue = space < 0 ? "" : field.substring(space + 1).trim();
			switch (option) {
			case "name":
				name = optionValue;
				break;
			case "description":
				description = optionValue;
				break;
			case "default":
				defaultValue = optionValue;
				break;
			case "default2":
				defaultValue2 = optionValue;
				break;
			case "format":
				format = Format.get(optionValue);
				if (format == null)
					throw new ParsingException(String.format("Unknown format '%s' of setting '%s' in '%s'.",
							optionValue, atCommand, definitionFile.getPath()));
				break;
			default:
				throw new ParsingException(String.format("Unknown option '%s' of setting '%s' in '%s'.",
						option, atCommand, definitionFile.getPath()));
			}
		}
		AbstractXBeeSetting setting;
		switch (kind) {
		case "text":
			setting = new XBeeSettingText(atCommand, name, description, defaultValue, category, fw, format);
			break;
		case "number":
			setting = new XBeeSettingNumber(atCommand, name, description, defaultValue, category, fw);
			break;
		case "nocontrol":
			setting = new XBeeSettingNoControl(atCommand, name, description, defaultValue, category, fw, format);
			break;
		default:
			throw new ParsingException(String.format("Unknown kind '%s' of setting '%s' in '%s'.", kind,
					atCommand, definitionFile.getPath()));
		}
		if (defaultValue2 != null)
			setting.setPerNetwork(defaultValue2);
		return setting;
	}

	/**
	 * Parses the modem file entries {@code <version>:<hex compatibility number>}.
	 */
	private static void parseModemFiles(XBeeFirmware fw, String value, File definitionFile) {
		for (String entry : value.split(",")) {
			entry = entry.trim();
			if (entry.isEmpty())
				continue;
			int colon = entry.lastIndexOf(':');
			if (colon <= 0)
				throw new ParsingException(String.format("Invalid modem file '%s' in '%s'.", entry,
						definitionFile.getPath()));
			String compatibility = checkHex(entry.substring(colon + 1).trim(), "modemFiles", definitionFile);
			fw.modemFileInfos.add(new ModemFileInfo(entry.substring(0, colon).trim(),
					ParsingUtils.hexStringToInt(compatibility)));
		}
	}

	/**
	 * Parses a dotted bootloader version such as "1.9.2" into {major, minor, patch}.
	 */
	private static int[] parseBootloaderVersion(String version, File definitionFile) {
		String[] parts = version.split("\\.");
		if (parts.length != 3)
			throw new ParsingException(String.format("Invalid bootloaderVersion '%s' in '%s'.", version,
					definitionFile.getPath()));
		int[] bytes = new int[3];
		for (int i = 0; i < 3; i++)
			bytes[i] = parseDecimal(parts[i], "bootloaderVersion", definitionFile);
		return bytes;
	}

	private static String required(Properties props, String key, File definitionFile) {
		String value = optional(props, key);
		if (value == null)
			throw new ParsingException(String.format("Missing '%s' in firmware definition '%s'.", key,
					definitionFile.getPath()));
		return value;
	}

	private static String optional(Properties props, String key) {
		String value = props.getProperty(key);
		if (value == null || value.trim().isEmpty())
			return null;
		return value.trim();
	}

	private static String checkHex(String value, String key, File definitionFile) {
		try {
			ParsingUtils.hexStringToInt(value);
		} catch (NumberFormatException e) {
			throw new ParsingException(String.format("Invalid hexadecimal '%s=%s' in '%s'.", key, value,
					definitionFile.getPath()), e);
		}
		return value;
	}

	private static int parseDecimal(String value, String key, File definitionFile) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ParsingException(String.format("Invalid number '%s=%s' in '%s'.", key, value,
					definitionFile.getPath()), e);
		}
	}

	/**
	 * Translates the value of the BD register into a baud rate. Codes 0 to A
	 * are the standard rates (3 is 9600, 7 is 115200); a greater value is
	 * the baud rate itself, in hexadecimal.
	 *
	 * @param value The hexadecimal BD value read from the device.
	 *
	 * @return The baud rate in bits per second.
	 *
	 * @throws NumberFormatException if the value is not hexadecimal.
	 */
	public static int translateSerialBaudRate(String value) {
		int code = ParsingUtils.hexStringToInt(value);
		if (code >= 0 && code < BAUD_RATES.length)
			return BAUD_RATES[code];
		return code;
	}

	/**
	 * Translates the value of the NB register (0 none, 1 even, 2 odd, 3 mark)
	 * into the parity of the serial port parameters (none 0, odd 1, even 2,
	 * mark 3). Unknown values give no parity.
	 *
	 * @param value The hexadecimal NB value read from the device.
	 *
	 * @return The parity value.
	 *
	 * @throws NumberFormatException if the value is not hexadecimal.
	 */
	public static int translateSerialParity(String value) {
		switch (ParsingUtils.hexStringToInt(value)) {
		case 1:
			return 2;
		case 2:
			return 1;
		case 3:
			return 3;
		default:
			return 0;
		}
	}

	/**
	 * Translates the value of the SB register (0 one stop bit, 1 two stop
	 * bits) into the stop bits of the serial port parameters (1 or 2).
	 * Unknown values give one stop bit.
	 *
	 * @param value The hexadecimal SB value read from the device.
	 *
	 * @return The stop bits value.
	 *
	 * @throws NumberFormatException if the value is not hexadecimal.
	 */
	public static int translateSerialStopBits(String value) {
		return ParsingUtils.hexStringToInt(value) == 1 ? 2 : 1;
	}

	/**
	 * Returns the hardware version of the firmware.
	 *
	 * @return The hardware version, "0x" followed by two hexadecimal digits.
	 */
	public String getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Returns the firmware version.
	 *
	 * @return The hexadecimal firmware version, e.g. "1009".
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Returns the base path of the firmware images, without extension.
	 *
	 * @return The base path of the images.
	 */
	public String getBinaryFilePath() {
		return binaryFilePath;
	}

	/**
	 * Returns the path of the firmware definition file.
	 *
	 * @return The absolute path of the definition file.
	 */
	public String getDefinitionFileLocation() {
		return definitionFileLocation;
	}

	/**
	 * Returns the cellular modem version the firmware needs.
	 *
	 * @return The modem version, a regular expression if
	 *         {@link #isModemVersionInRegexFormat()}, or {@code null} if the
	 *         firmware needs no modem.
	 */
	public String getModemVersion() {
		return modemVersion;
	}

	/**
	 * Returns whether the modem version is a regular expression.
	 *
	 * @return {@code true} if the modem version is a regular expression.
	 */
	public boolean isModemVersionInRegexFormat() {
		return modemVersionRegex;
	}

	/**
	 * Returns the modem files known to the firmware.
	 *
	 * @return The modem file information list, never {@code null}.
	 */
	public List<ModemFileInfo> getModemFileInfos() {
		return modemFileInfos;
	}

	/**
	 * Returns the download location of the modem firmware.
	 *
	 * @return The modem URL, or {@code null} to use the default server.
	 */
	public String getModemURL() {
		return modemURL;
	}

	/**
	 * Returns the folder of the firmware family on the firmware FTP server.
	 *
	 * @return The category folder name, never {@code null}.
	 */
	public String getCategoryFolderName() {
		return categoryFolderName;
	}

	/**
	 * Returns whether the modem can be updated over USB.
	 *
	 * @return {@code true} if the USB modem update is supported.
	 */
	public boolean supportsUsbModemUpdate() {
		return usbModemUpdate;
	}

	/**
	 * Returns whether the packaged modem update is supported.
	 *
	 * @return {@code true} if the packaged modem update is supported.
	 */
	public boolean supportsPackagedUpdate() {
		return packagedUpdate;
	}

	/**
	 * Returns the firmware version the device needs before a profile with
	 * this firmware can be applied.
	 *
	 * @return The hexadecimal gating version, or {@code null}.
	 */
	public String getGatingVersion() {
		return gatingVersion;
	}

	/**
	 * Returns the bootloader version that goes with the firmware.
	 *
	 * @return The bootloader version, e.g. "1.9.2", or {@code null}.
	 */
	public String getBootloaderVersion() {
		return bootloaderVersion;
	}

	/**
	 * Returns the bootloader version that goes with the firmware as numbers.
	 *
	 * @return {major, minor, patch}, or {@code null} when the firmware has no
	 *         bootloader version.
	 */
	public int[] getBootloaderVersionBytes() {
		return bootloaderVersionBytes;
	}

	/**
	 * Returns the path of the bootloader image for the given bootloader type.
	 *
	 * @param type The bootloader type, may be {@code null}.
	 *
	 * @return The bootloader image path, or {@code null} if the firmware has
	 *         none for that type.
	 */
	public String getBootloaderFilePath(XBee3BootloaderType type) {
		return bootloaderFiles.get(type);
	}

	/**
	 * Returns the file name of the bootloader image for the given bootloader
	 * type.
	 *
	 * @param type The bootloader type, may be {@code null}.
	 *
	 * @return The bootloader image file name, or {@code null} if the firmware
	 *         has none for that type.
	 */
	public String getBootloaderFileName(XBee3BootloaderType type) {
		String path = bootloaderFiles.get(type);
		return path == null ? null : new File(path).getName();
	}

	/**
	 * Returns the flash page size.
	 *
	 * @return The hexadecimal flash page size.
	 */
	public String getFlashPageSize() {
		return flashPageSize;
	}

	/**
	 * Returns the reset timeout of the update.
	 *
	 * @return The timeout in milliseconds, or -1 when unset.
	 */
	public int getUpdateTimeout() {
		return updateTimeout;
	}

	/**
	 * Returns the region of the firmware.
	 *
	 * @return The decimal region id, or {@code null}.
	 */
	public String getRegion() {
		return region;
	}

	/**
	 * Returns the compatibility number of the firmware.
	 *
	 * @return The hexadecimal compatibility number.
	 */
	public String getCompatibilityNumber() {
		return compatibilityNumber;
	}

	/**
	 * Returns the AT settings of the firmware, in the order of the definition.
	 *
	 * @return The settings list.
	 */
	public ArrayList<AbstractXBeeSetting> getSettings() {
		return settings;
	}

	/**
	 * Returns the AT setting with the given AT command, ignoring case.
	 *
	 * @param atCommand The AT command of the setting.
	 *
	 * @return The setting, or {@code null} if the firmware has none.
	 */
	public AbstractXBeeSetting getSetting(String atCommand) {
		for (AbstractXBeeSetting setting : settings) {
			if (setting.getATCommand().equalsIgnoreCase(atCommand))
				return setting;
		}
		return null;
	}

	/**
	 * Returns the network whose values the per-network settings use.
	 *
	 * @return The active network index, 1 by default.
	 */
	public int getActiveNetworkIndex() {
		return activeNetworkIndex;
	}

	/**
	 * Sets the network whose values the per-network settings use.
	 *
	 * @param activeNetworkIndex The active network index.
	 */
	public void setActiveNetworkIndex(int activeNetworkIndex) {
		this.activeNetworkIndex = activeNetworkIndex;
	}

	@Override
	public String toString() {
		return String.format("XBee firmware %s (HV %s)", firmwareVersion, hardwareVersion);
	}
}
