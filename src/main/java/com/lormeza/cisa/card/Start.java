/*
 * Runs a desktop smart-card reader client. main picks OS-specific config and log paths, loads the
 * config properties into static fields and binds a local port so that only one instance runs. It
 * then reads a hardware identifier, asks the gateway whether this build may run, makes sure a
 * local CRA key pair and the gateway public key exist, and finally starts the Swing UI. Every
 * gateway exchange goes through sendRequest, and handleError turns error replies into updater
 * launches, config resets, key exchanges or process exit. readConfig must run first because the
 * static fields it fills are read by getMachineId, sendRequest and install.
 */
package com.lormeza.cisa.card;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

import common.ActivationCode;
import common.AppLogger;
import common.DeviceConfig;
import common.HexUtils;
import crypto.CryptoUtils;
import i18n.ResourceLoader;
import lombok.SneakyThrows;

public class Start {

	/**
	 * Built by readConfig from the config values. resetConfig clears its serialNumber, and
	 * updateTrayMenu reads its serial number and device name for menu labels.
	 */
	public static DeviceConfig session;
	static boolean initialized = false;
	static int pendingCount;
	static int retryCount;
	static String serialNumber;
	static boolean searchAnyReader;
	static String language;
	/**
	 * Held open in a static field so the port stays bound, and the single-instance lock stays
	 * held, until the process ends.
	 */
	static ServerSocket singleInstanceSocket;
	static String cloudUri;
	/**
	 * Set by readConfig: 1044 unless the SingleInstancePort property is present.
	 */
	static int singleInstancePort;
	/**
	 * Shared by createTrayIcon and updateTrayMenu. The label setters below address its items by
	 * fixed position, which matches only the layout that updateTrayMenu builds.
	 */
	final static PopupMenu trayMenu = new PopupMenu();

	static String relativeConfigPath = "../../../../config.properties";
	/**
	 * Chosen in main before readConfig runs. On macOS it is an absolute bundle path; elsewhere it
	 * is the bare file name, resolved against the working directory.
	 */
	static String configPath;
	final static String configFileName = "config.properties";
	final static String macConfigPath = "/Applications/ReaderApp.app/Contents/app/config.properties";

	final static String updaterJarName = "updater.jar";
	final static String macUpdaterJarPath = "/Applications/ReaderApp.app/Contents/app/updater.jar";

	final static String logFileName = "reader-app.log";
	final static String macLogFilePath = "/Applications/ReaderApp.app/Contents/app/reader-app.log";

	//USE SemVer
	public static final String majorVersion = "2";
	public static final String minorVersion = "1";
	public static final String versionSuffix = ".0";
	/**
	 * Set first thing in main. It decides the file paths, the java binary for the updater, the
	 * machine-id source and the reader name sent on ACTIV.
	 */
	public static boolean onMacOs = false;


	/**
	 * Comes from the MachineID property and is defaulted by readConfig when empty. On macOS only
	 * UUID is accepted; on other systems BIOS, UUID and DISKDRIVE are accepted.
	 */
	static String machineIdType = "";
	private static final String BIOS_ID_TYPE = "BIOS";
	private static final String UUID_ID_TYPE = "UUID";
	/**
	 * Filled by getMachineId and capped at 40 characters. It is sent as SYSVER in every request
	 * and appended to the PODINFO of ACTIV.
	 */
	static String hardwareId = "";
	static String deviceName = "";
	static boolean installed;
	static boolean updating;
	static PublicKey craPublicKey;
	static PublicKey gwPublicKey;

	/**
	 * Prepended to the activation code read in install; the combined string is sent as PODSN in
	 * HELO and ACTIV.
	 */
	final static String ACTIVATION_PREFIX = "SNFORACT";
	/**
	 * These error codes are matched against the ERRCODE of an ERR reply in handleError, and the
	 * RESULT_ values are what install returns.
	 */
	final static int ERR_UPDATE_REQUIRED = 11;
	final static int ERR_POD_SN = 2;
	final static int ERR_POD_SN_INVALID = 10;
	final static int ERR_DEVICE_RESET = 12;
	final static int ERR_CRA_KEY_INVALID = 15;
	final static int ERR_GW_KEY_INVALID = 16;
	final static int RESULT_NONE = 0;
	final static int RESULT_ALREADY_INSTALLED = 1;
	final static int RESULT_INSTALLED = 2;

	/**
	 * Default gateway base URL, replaced by readConfig whenever the cloud URI property is present.
	 */
	static String serverUrl = "https://gateway.example/flex";
	final static String updaterPath = "/Extensions/epod/dwja.php";

	public static ResourceBundle messages;
	final static SystemTray tray = SystemTray.getSystemTray();

	@SneakyThrows
	public static void main(String[] args) {
		// Registers the Bouncy Castle provider before any key handling below runs.
		Security.addProvider(new BouncyCastleProvider());
		onMacOs = isMacOs();

		// On macOS the config and log live at absolute bundle paths, and the smartcardio library
		// property points the JVM's PC/SC binding at the system framework.
		if (onMacOs) {
			configPath = macConfigPath;

			AppLogger.init(macLogFilePath);

			System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
		} else {
			configPath = configFileName;
			AppLogger.init(logFileName);
		}
		AppLogger.info("Start Application v " + majorVersion + "." + minorVersion + versionSuffix);

		// Loaded before readConfig because readConfig's error dialogs already use messages.
		// readConfig loads them again at its end.
		messages = ResourceLoader.loadMessages();

		// Must precede the port bind and getMachineId, since it sets singleInstancePort and
		// machineIdType.
		readConfig();

		//Only one instance allowed
		singleInstanceSocket = null;

		try {
			Thread.sleep(500);
			// A second instance cannot bind the same port. It gets an IOException and exits with
			// -1.
			singleInstanceSocket = new ServerSocket(singleInstancePort);
		} catch (IOException e1) {
			System.err.println("Application already running!");
			System.exit(-1);
		}

		// The return value is ignored here because getMachineId also stores hardwareId, which
		// sendRequest reads. If no identifier is found, it exits the process instead.
		getMachineId();

		try {
			// Sends HELO. Any exception, including the one sendRequest throws when the server
			// can't be reached, ends the process with -1.
			checkVersion();
		} catch (Exception e1) {
			JOptionPane.getRootFrame().toFront();
			JOptionPane.getRootFrame().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occurred while performing Check Version", "Card Reader App", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}

		try {
			// First run, with no CRA pair: a pair is generated and then REQKEY is sent. If the
			// pair exists but the gateway key is missing, only REQKEY is sent. If both exist, no
			// request is made here.
			if (!CryptoUtils.hasCraKeys()) {
				AppLogger.info("CRA Keys not found, generating CRA key pair");
				CryptoUtils.generateCraKeyPair();
				// Key generated, send REQKEY
				exchangePublicKeys();
			} else if (!CryptoUtils.hasGwPublicKey()) {
				AppLogger.info("GW Public key is missing, Send REQKEY");
				exchangePublicKeys();
			}
		} catch (Exception e1) {
			JOptionPane.getRootFrame().toFront();
			JOptionPane.getRootFrame().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "An error occurred while exchanging public keys" + e1.getMessage(), "Card Reader App", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
		AppLogger.info("Start App Method");
		startUi();
	}

	/**
	 * Starts the updater jar in a separate process without waiting for it, then exits this JVM
	 * with status 0. A bundled runtime is used when its java binary exists; otherwise plain java
	 * is resolved from PATH. On Windows the bundled path is relative to the working directory.
	 */
	public static void launchUpdater() {
		AppLogger.info("Application needs to be updated");
		System.out.println("Application needs to be updated");

		String javaPathWindows = ".\\jre\\bin\\java.exe";
		String javaPathMac = "/Applications/ReaderApp.app/Contents/runtime/Contents/Home/bin/java";

		File javaPathFile = null;

		String runJavaPath = null;
		String runUpdaterPath = null;

		if (onMacOs) {
			javaPathFile = new File(javaPathMac);
			runJavaPath = javaPathMac;
			runUpdaterPath = macUpdaterJarPath;
		} else {
			javaPathFile = new File(javaPathWindows);
			runJavaPath = javaPathWindows;
			runUpdaterPath = updaterJarName;
		}

		String[] javaCmd;
		if (javaPathFile.exists()) {
			javaCmd = new String[] { runJavaPath, "-jar", runUpdaterPath };
			System.out.println("Run Updater from reader app self contained JRE");
		} else {
			javaCmd = new String[] { "java", "-jar", runUpdaterPath };
			System.out.println("Run Updater from default JRE");
		}

		try {
			// If the child process can't be started, the process exits with -1 instead of 0.
			Runtime.getRuntime().exec(javaCmd);
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.info("Error To Launch Updater");
			System.out.println("Error To Launch Updater");
			System.exit(-1);
		}

		AppLogger.info("Updater Launched");
		System.out.println("Updater Launched");
		System.exit(0);
	}

	/**
	 * Streams the jar from serverUrl + updaterPath + "/type/upd" in 32 KB chunks. FileOutputStream
	 * truncates any file already at that path. IOExceptions propagate to tryDownloadUpdater, which
	 * turns them into false.
	 */
	public static void downloadUpdater() throws IOException {
		AppLogger.info("Downloading last version of Updater");
		URL url = new URL(
				serverUrl + updaterPath + "/type/upd");
		System.out.println(serverUrl + updaterPath + "/type/upd");

		String updaterJarPath = (onMacOs) ? macUpdaterJarPath : updaterJarName;

		try (InputStream in = url.openConnection().getInputStream();
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(new File(updaterJarPath)))) {

			byte[] data = new byte[32768];
			int count = 0;

			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}
			out.flush();
		}
	}

	public static void checkVersion() {
		AppLogger.info("CheckVersion");
		// serialNumber may be null after a reset; sendRequest then sends an empty PODSN.
		JSONObject checkVersionJsonObj = Start.sendRequest("HELO", "", Start.serialNumber, "");
		handleError(checkVersionJsonObj, true);
	}

	/**
	 * Acts only when CMD is "ERR"; other replies, and unlisted error codes, pass through
	 * untouched. attemptToUpdate is true on the version-check path and false on the key-exchange
	 * path, and it changes how codes 11 and 12 are handled.
	 */
	public static void handleError(JSONObject jsonObj, boolean attemptToUpdate) {
		if (jsonObj.getString("CMD").equals("ERR")) {
			if (jsonObj.getInt("ERRCODE") == ERR_UPDATE_REQUIRED) {
				if (attemptToUpdate) {
					// If the download fails, nothing else happens and the caller continues as if
					// no error had arrived.
					if (tryDownloadUpdater()) {
						launchUpdater();
					}
				} else {
					// Without an update attempt, the updater jar already on disk is launched as
					// is.
					launchUpdater();
				}
			} else if (jsonObj.getInt("ERRCODE") == Start.ERR_DEVICE_RESET) {
				if (attemptToUpdate) {
					JOptionPane.getRootFrame().toFront();
					JOptionPane.getRootFrame().setAlwaysOnTop(true);
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), messages.getString("AppIDDeviceNameResetMessage"), "Card Reader App",
							JOptionPane.INFORMATION_MESSAGE);
					// The backup runs before resetConfig rewrites the file, so the copy still
					// holds the DeviceName and SerialNumber that get removed.
					backupConfig();
					resetConfig();
					CryptoUtils.resetKeys();
					// Recursive HELO with serialNumber now null, so the request carries an empty
					// PODSN.
					checkVersion();
				} else {
					JOptionPane.getRootFrame().toFront();
					JOptionPane.getRootFrame().setAlwaysOnTop(true);
					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
							messages.getString("UsbAgentError"));
					// On the key-exchange path a device reset is not recovered: the user sees the
					// agent error and the process exits.
					System.exit(-1);
				}
			} else if (jsonObj.getInt("ERRCODE") == Start.ERR_POD_SN) {
				JOptionPane.getRootFrame().toFront();
				JOptionPane.getRootFrame().setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
						messages.getString("PodSNError"));
				System.exit(-1);
			} else if (jsonObj.getInt("ERRCODE") == Start.ERR_POD_SN_INVALID) {
				JOptionPane.getRootFrame().toFront();
				JOptionPane.getRootFrame().setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
						messages.getString("PodSNInvalid"));
				System.exit(-1);
			} else if(jsonObj.getInt("ERRCODE") == Start.ERR_CRA_KEY_INVALID ) {
				JOptionPane.getRootFrame().toFront();
				JOptionPane.getRootFrame().setAlwaysOnTop(true);
				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
						messages.getString("InvalidCRAPublicKey"));
				System.exit(-1);
			} else if(jsonObj.getInt("ERRCODE") == Start.ERR_GW_KEY_INVALID ){
		    	AppLogger.info("Invalid GW Public key, Send REQKEY");
		        // exchangePublicKeys passes false, so an update-required reply inside it launches
		        // the existing updater without downloading a new one.
		        exchangePublicKeys();
			}
		}
	}

	@SneakyThrows
	private static void resetConfig() {
		AppLogger.info("Reset AppID and DeviceName of config file");
		File file = new File(configPath);

		if (file.exists()) {
			Properties properties = new Properties();

			try (FileInputStream inputStream = new FileInputStream(configPath)) {
				properties.load(inputStream);
				properties.remove("DeviceName");
				properties.remove("SerialNumber");
			}
			// Opened only after the input stream is closed. Opening it truncates the same file,
			// which is then refilled from the loaded properties.
			try (OutputStream output = new FileOutputStream(file);) {
				properties.store(output, null);
			}
		}
		session.serialNumber = null;
		serialNumber = null;
		deviceName = "";
	}

	private static void backupConfig() {
		AppLogger.info("Creating a back-up of config file");
		HexUtils.backupFile(configPath);
	}

	/**
	 * sendRequest attaches CRAPUBKEY for REQKEY. An ERR reply goes through handleError first and
	 * may exit or launch the updater. Only an ACK stores the returned gateway key.
	 */
	private static void exchangePublicKeys() {
		JSONObject jsonREQK = Start.sendRequest("REQKEY", "",
				Start.serialNumber, "");
		handleError(jsonREQK, false);
		if (jsonREQK.getString("CMD").equals("ACK")) {
			CryptoUtils.saveGwPublicKey(jsonREQK.getString("GWPUBKEY"));
		} else {
			AppLogger.error("ACK not received with GWPUBKEY");
		}
	}

	/**
	 * Any existing jar is deleted before downloading. The method returns true only when
	 * downloadUpdater finishes without an exception; any failure is logged and yields false.
	 */
	public static boolean tryDownloadUpdater() {
		File updaterJar = null;

		if (onMacOs) {
			updaterJar = new File(macUpdaterJarPath);
		} else {
			updaterJar = new File(updaterJarName);
		}

		try {
			if (updaterJar.exists()) {
				updaterJar.delete();
			}

			downloadUpdater();
			return true;
		} catch (Exception e) {
			System.out.println("Error while downloading updater, aborting");
			AppLogger.error("Error while downloading updater, aborting");
		}
		return false;
	}

	/**
	 * Picks the identifier source from machineIdType. On macOS only UUID is read, via
	 * system_profiler. On other systems the BIOS serial or UUID is read via wmic, or the first
	 * fixed disk serial via getDiskDriveSerial. An unknown type, or an empty result (including one
	 * left empty after an IOException), shows a dialog and exits with -1. Any return therefore
	 * carries a non-empty id.
	 */
	public static String getMachineId() {

		boolean error = false;
		String biosSerialQuery = "wmic BIOS get SerialNumber";
		String uuidQuery = "wmic csproduct get UUID";

		try {
			if (onMacOs) {
				if (machineIdType.equals(UUID_ID_TYPE)) {
					hardwareId = getHardwareUuid();
				} else {
					error = true;
				}
			} else {
				switch (machineIdType) {
				case BIOS_ID_TYPE:

					hardwareId = runWmicQuery(biosSerialQuery);
					break;
				case UUID_ID_TYPE:

					hardwareId = runWmicQuery(uuidQuery);
					break;
				case "DISKDRIVE":

					hardwareId = getDiskDriveSerial();
					break;
				default:
					error = true;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Example: MachineID "XYZ" on Windows hits the default branch, and the dialog reads
		// "Unsupported MachineID: XYZ".
		if (error || StringUtils.isEmpty(hardwareId)) {
			JOptionPane.getRootFrame().toFront();
			JOptionPane.getRootFrame().setAlwaysOnTop(true);

					JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
					(error) ? "Unsupported MachineID: " + machineIdType : machineIdType + " serial number is empty",
					"Card Reader App", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}
		return hardwareId;

	}

	/**
	 * wmic prints a column header before the value, so the first whitespace-delimited token is
	 * skipped and the second is taken. Only that single token is kept.
	 */
	private static String runWmicQuery(String query) throws IOException {
		String serial = "";
		Process process = Runtime.getRuntime().exec(query);

		try (Scanner sc = new Scanner(process.getInputStream())) {
			sc.next();
			serial = sc.next();
		}
		// Caps the id at 40 characters: a 50-character serial keeps its first 40, and a
		// 12-character one is unchanged.
		return serial.substring(0, Math.min(serial.length(), 40));
	}

	@SneakyThrows
	protected static String getDiskDriveSerial() {
		String query = "wmic DISKDRIVE get Index, MediaType, SerialNumber";
		String mediaType = "FIXED HARD DISK MEDIA";
		String output;
		try (InputStream in = Runtime.getRuntime().exec(query)
				.getInputStream()) {
			output = IOUtils.toString(in, StandardCharsets.UTF_8).toUpperCase()
					.trim();
		}

		String diskDriveSerial = "";

		if (StringUtils.isEmpty(output) || !output.contains(mediaType)) {
			AppLogger.log((short) 0, "FIXED HARD DISK MEDIA not found.");
		}

		else {
			// Pick the fixed disk with the lowest index
			String[] lines = output.split("\\r*\\n");
			int minimumIndex = 0;
			for (String s : lines) {
				if (s.contains(mediaType)) {
					int currentIndex = Integer.parseInt(StringUtils
							.substringBefore(s, mediaType).replace(" ", ""));
					// The empty check lets the first match win whatever minimumIndex holds; after
					// that only a strictly smaller index replaces it. Example: lines with indexes
					// 1 and then 0 end with the serial from index 0.
					if (diskDriveSerial.equals("") || currentIndex < minimumIndex) {
						diskDriveSerial = StringUtils.substringAfter(s, mediaType)
								.replace(" ", "");
						minimumIndex = currentIndex;
					}
				}
			}
		}
		return diskDriveSerial.substring(0, Math.min(diskDriveSerial.length(), 40));
	}

	@SneakyThrows
	protected static String getHardwareUuid() {
		String key = "HARDWARE UUID:";
		String output;
		try (InputStream in = Runtime.getRuntime().exec(new String[] { "/usr/sbin/system_profiler", "SPHardwareDataType" }).getInputStream()) {
			output = IOUtils.toString(in, StandardCharsets.UTF_8).toUpperCase().trim();
		}

		String hardwareUuid = "";

		if (StringUtils.isEmpty(output) || !output.contains(key)) {
			AppLogger.log((short) 0, "HARDWARE UUID: not found.");
		} else {
			String[] lines = output.split("\\r*\\n");
			for (String s : lines) {
				if (s.contains(key)) {
					hardwareUuid = StringUtils.substringAfter(s, key)
							.replace(" ", "");
					break;
				}
			}
		}
		return hardwareUuid.substring(0, Math.min(hardwareUuid.length(), 40));
	}

	@SneakyThrows
	public static int install() {
		AppLogger.info("Making install");
		int toReturn = RESULT_ALREADY_INSTALLED;
		String newAppID = "";
		JOptionPane.getRootFrame().toFront();
		JOptionPane.getRootFrame().setAlwaysOnTop(true);
		String commonActivationCodeWithPrefix = ACTIVATION_PREFIX + new ActivationCode().readCode();
		if (commonActivationCodeWithPrefix.equals(ACTIVATION_PREFIX + "------")) {
			return RESULT_NONE;
		} else {
			AppLogger.info("Send Helo");
			JSONObject jsonOb = Start.sendRequest("HELO", "",
					commonActivationCodeWithPrefix, "");
			if (jsonOb.getString("CMD").equals("ACTIV")) {
				serialNumber = jsonOb.getString("PODSN");
				deviceName = jsonOb.getString("DEVICENAME");
				String ids2p = jsonOb.getString("IDS2P");

				AppLogger.info("Send ACTIV");
				// PODINFO joins a reader name fixed per OS, major.minor and hardwareId with "||".
				// With version 2.1 and id "H1" it ends in "||2.1|| ||H1".
				if (onMacOs) {
					jsonOb = Start.sendRequest("ACTIV", ids2p, commonActivationCodeWithPrefix,
							"ACS ACR1281 1S Dual Reader(2)||" + majorVersion + "." + minorVersion + "|| ||" + hardwareId);
				} else {
					jsonOb = Start.sendRequest("ACTIV", ids2p, commonActivationCodeWithPrefix,
							"ACS ACR128U PICC Interface 0||" + majorVersion + "." + minorVersion + "|| ||" + hardwareId);
				}

				// update config file
				if (jsonOb.getString("CMD").equals("ACK")) {
					File file = new File(configPath);

					Properties properties = new Properties();

					if (file.exists()) {
						try (FileInputStream inputStream = new FileInputStream(configPath)) {
							properties.load(inputStream);
						}

						// The old file is deleted only after its properties are loaded, so the
						// rewrite keeps every other key alongside the three set below.
						file.delete();
					}

					properties.setProperty("SerialNumber", serialNumber);
					properties.setProperty("DeviceName", deviceName);
					properties.setProperty("Version", Start.majorVersion + "." + Start.minorVersion);
					try (OutputStream output = new FileOutputStream(configPath)) {
						properties.store(output, null);
						toReturn = RESULT_INSTALLED;
					} catch (Exception e) {
						System.out.println("ERR : " + e.getMessage());
					}
					AppLogger.info("Installed new configuration, Send REQKEY");
					exchangePublicKeys();
				}
			}
		}
		AppLogger.info("End Install");
		return toReturn;
	}

	/**
	 * A missing file shows a dialog and exits with -1, as does an IOException while reading. The
	 * loaded values fill the static fields, and Version is rewritten when it is absent or differs
	 * from major.minor. Other keys are kept on rewrite. session and messages are rebuilt at the
	 * end.
	 */
	static void readConfig() {
		AppLogger.info("Read Conf");
		File file = new File(configPath);
		if (!file.exists()) {
			JOptionPane.showMessageDialog(null,
					messages.getString("EmptyConfigFile"),
					messages.getString("lbAppName"),
					JOptionPane.ERROR_MESSAGE);
			AppLogger.log((short) 0, "Config file not found");
			System.exit(-1);
		}

		Properties properties = new Properties();

		try (FileInputStream inputStream = new FileInputStream(configPath)) {
			properties.load(inputStream);
			String clientId = properties.getProperty("ClientID");

			deviceName = properties.getProperty("DeviceName");

			serialNumber = properties.getProperty("SerialNumber");
			language = properties.getProperty("Language");
			cloudUri = properties.getProperty("AEROCloudURI");
			machineIdType = properties.getProperty("MachineID");
			// parseBoolean yields true only for "true" in any case. An absent property or any
			// other text gives false.
			searchAnyReader = Boolean.parseBoolean(properties.getProperty("SearchAnyReader"));

			final String CURRENT_VERSION = majorVersion + "." + minorVersion;
			boolean configFileUpdated = false;

			if (properties.containsKey("Version")) {
				// Example: a stored Version of "2.0" against a current "2.1" triggers the rewrite;
				// "2.1" leaves the file untouched.
				if (!CURRENT_VERSION.equals(properties.getProperty("Version"))) {
					configFileUpdated = true;
				}
			} else {
				configFileUpdated = true;
			}

			if (configFileUpdated) {
				properties.setProperty("Version", CURRENT_VERSION);
				try (OutputStream os = new FileOutputStream(configPath)) {
					properties.store(os, null);
				} catch (Exception e) {
					AppLogger.log((short) 2, "Unable to update config properties file with correct Version");
				}
				AppLogger.info("App Version missing/incorrect, updated to " + CURRENT_VERSION);
			}
		
			if (cloudUri != null) {
				serverUrl = cloudUri;
				AppLogger.info("Using ENV : " + serverUrl);
			}
			if(StringUtils.isEmpty(machineIdType)) {
				if (onMacOs) {
					AppLogger.info("MachineID missing in config file, defaulted to UUID");
					machineIdType = UUID_ID_TYPE;
				} else {
					AppLogger.info("MachineID missing in config file, defaulted to BIOS");
					machineIdType = BIOS_ID_TYPE;
				}
			}

			// The default applies unless the SingleInstancePort property holds a number, which
			// replaces it.
			singleInstancePort = 1044;

			if (properties.getProperty("SingleInstancePort") != null) {
				singleInstancePort = Integer.parseInt(properties.getProperty("SingleInstancePort"));
				AppLogger.info("Using Port : " + singleInstancePort);
			}
			session = new DeviceConfig(clientId, deviceName,
					serialNumber, language);
			messages = ResourceLoader.loadMessages();
		} catch (IOException e1) {
			System.out.println(
					"Attenzione, non e' presente il file di configurazione : "
							+ e1);
			AppLogger.log((short) 0, "Config file not found");
			JOptionPane.showMessageDialog(null,
					messages.getString("CheckVersion") + "\r\n"
							+ messages.getString("PleaseRetry"),
					messages.getString("lbAppName"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(-1);
		}

	}

	/**
	 * Look-and-feel failures are only printed, so startup continues with the default look.
	 * AppStarter is queued on the event dispatch thread, and main returns right after.
	 */
	public static void startUi() {
		try {
			UIManager.setLookAndFeel(
					"javax.swing.plaf.metal.MetalLookAndFeel");
		} catch (UnsupportedLookAndFeelException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		UIManager.put("swing.boldMetal", Boolean.FALSE);

		SwingUtilities.invokeLater(new AppStarter());
	}

	private static boolean isMacOs() {
		// Locale.ENGLISH keeps lower-casing independent of the default locale. Example: "Mac OS X"
		// gives true, "Windows 10" gives false.
		final String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		return os.contains("mac");
	}

	/**
	 * Adds the error-state icon with a short menu: version, verification code, separator and exit.
	 * If the tray is unsupported or the add fails, the method returns before any menu item is
	 * created.
	 */
	static void createTrayIcon() {
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			AppLogger.log((short) 2, "SystemTray is not supported");
			return;
		}

		TrayIcon trayIcon = new TrayIcon(loadImage("/tray-icon-err.png", "tray icon err"));
		trayIcon.setToolTip(messages.getString("lbAppName"));
		trayIcon.setPopupMenu(trayMenu);
		try {
			tray.add(trayIcon);
		} catch (AWTException e1) {
			System.out.println("TrayIcon could not be added.");
			AppLogger.log((short) 2, "TrayIcon could not be added");
			return;
		}
		MenuItem swVersion = new MenuItem(
				messages.getString("MenuItemSoftwareVersion") + majorVersion + "." + minorVersion + versionSuffix);
		MenuItem verificationCode = new MenuItem(
				messages.getString("MenuItemVerificationCode"));
		MenuItem exit = new MenuItem(messages.getString("MenuItemExit"));

		trayMenu.add(swVersion);

		trayMenu.add(verificationCode);
		trayMenu.addSeparator();

		trayMenu.add(exit);

		verificationCode.addActionListener(
				new VerificationCodeListener(verificationCode, trayIcon));
		exit.addActionListener(new ExitListener());
	}

	/**
	 * Builds a second tray icon with the normal image and rebuilds the shared menu from scratch.
	 * Reader polling starts only after that icon is added; a failed add returns before polling and
	 * before the listeners are attached.
	 */
	static void updateTrayMenu() {

		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			AppLogger.log((short) 2, "SystemTray is not supported");
			return;
		}

		TrayIcon trayIcon = new TrayIcon(loadImage("/tray-icon.png", "tray icon"));

		MenuItem disconnect = new MenuItem(messages.getString("MenuItemDisconnect"));
		MenuItem status = new MenuItem(messages.getString("MenuItemStatusN"));
		MenuItem lastConnection = new MenuItem(
				messages.getString("MenuItemLastConn"));
		MenuItem serial = new MenuItem(
				messages.getString("MenuItemSerial") + Start.session.serialNumber);
		MenuItem deviceName = new MenuItem(
				messages.getString("lbAppName") + ": " + Start.session.deviceName);
		MenuItem supportMail = new MenuItem("support@reader-vendor.example");

		MenuItem swVersion = new MenuItem(
				messages.getString("MenuItemSoftwareVersion") + majorVersion + "." + minorVersion + versionSuffix);
		MenuItem verificationCode = new MenuItem(
				messages.getString("MenuItemVerificationCode"));
		MenuItem exit = new MenuItem(messages.getString("MenuItemExit"));

		// Resulting indexes, counting separators: 0 device name, 1 version, 2 serial, 3 separator,
		// 4 status, 5 separator, 6 last connection, 7 separator, 8 verification code, 9 support
		// mail, 10 separator, 11 exit. The setters below rely on indexes 1, 2, 4 and 6.
		trayMenu.removeAll();

		trayMenu.add(deviceName);
		trayMenu.add(swVersion);
		trayMenu.add(serial);

		trayMenu.addSeparator();

		trayMenu.add(status);

		trayMenu.addSeparator();

		trayMenu.add(lastConnection);

		trayMenu.addSeparator();
		trayMenu.add(verificationCode);
		trayMenu.add(supportMail);
		trayMenu.addSeparator();

		trayMenu.add(exit);
		trayIcon.setPopupMenu(trayMenu);
		trayIcon.setToolTip(messages.getString("lbAppName"));

		try {
			tray.add(trayIcon);
		} catch (AWTException e1) {
			System.out.println("TrayIcon could not be added.");
			AppLogger.log((short) 2, "TrayIcon could not be added");
			return;
		}
		CardReaderService crs = CardReaderService.getInstance();
		verificationCode.addActionListener(new VerificationCodeAction(crs));
		crs.startPolling();
		supportMail.addActionListener(new SupportMailListener());
		exit.addActionListener(new ExitAction(crs, trayIcon));
	}

	public static void setVersionLabel(String version) {
		trayMenu.getItem(1).setLabel(version);
	}

	public static void setLastConnection(String text) {
		trayMenu.getItem(6).setLabel(text);
	}

	public static void setStatus(String text) {
		trayMenu.getItem(4).setLabel(text);
	}

	public static void setSerialLabel(String serial) {
		trayMenu.getItem(2).setLabel(messages.getString("MenuItemSerial") + serial);
	}

	/**
	 * Changes the image of whichever icon the tray lists first.
	 */
	public static void setTrayIcon(String icon) {
		final TrayIcon[] icons = tray.getTrayIcons();
		icons[0].setImage(loadImage(icon, messages.getString("lbAppName")));
	}

	/**
	 * The leading "/" makes getResource look from the classpath root. A missing resource is logged
	 * and returns null.
	 */
	public static Image loadImage(final String path, final String description) {
		URL iconURL = Start.class.getResource(path);
		if (iconURL == null) {
			AppLogger.log((short) 0, "Resource not found: " + path);
			System.err.println("Resource not found: " + path);
			return null;
		}
		return new ImageIcon(iconURL, description).getImage();
	}

	// Sends a hashed command to the gateway and returns its JSON reply
	@SneakyThrows
	public static JSONObject sendRequest(String cmd, String ids2p, String pod_SN, String arg) {

		// A new client is built for each call and is closed on both the success path and the
		// failure path.
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();

		String url = serverUrl + "/Extensions/epod/gw.php";
		String systemInfo = HexUtils.getSystemInfo();

		// Local time to the second. The same string is sent as DT and fed into the hash, so the
		// two always match.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(Calendar.getInstance().getTime());

		// The hash input is PODSN (empty when null), then the command, the timestamp and the
		// system info. The system info goes only into the hash, not into any JSON field. getBytes
		// uses the platform default charset, and the digest becomes 64 lowercase hex characters.
		String checkSum = ((pod_SN != null) ? pod_SN : "") + cmd
				+ timestamp + systemInfo;
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(checkSum.getBytes());

		String hash = DatatypeConverter.printHexBinary(md.digest())
				.toLowerCase(); // hex encode

		JSONObject jsonObj = new JSONObject();

		jsonObj.put("CMD", cmd);
		jsonObj.put("PODSN", (pod_SN != null) ? pod_SN : "");
		jsonObj.put("STATE", "BUTTON");
		jsonObj.put("IDS2P", ids2p);
		jsonObj.put("CARDTECH", "");
		jsonObj.put("SILICONID", "");
		jsonObj.put("PODINFO", arg);
		jsonObj.put("HWVER", "");
		jsonObj.put("SWVER", Start.majorVersion + "." + Start.minorVersion);
		jsonObj.put("FWVER", "");
		jsonObj.put("SYSVER", hardwareId);
		jsonObj.put("HASH", hash);
		jsonObj.put("DT", timestamp);
		if (cmd.equals("REQKEY")) {
			// Only REQKEY carries the local CRA public key.
			jsonObj.put("CRAPUBKEY", CryptoUtils.getCraPublicKey());
		}

		System.out.println("Json ==> : " + jsonObj.toString());
		AppLogger.info("Json ==> : " + jsonObj.toString());
		StringEntity entity = new StringEntity(jsonObj.toString());

		HttpPost request = new HttpPost(url);
		request.addHeader("content-type", "application/x-www-form-urlencoded");
		request.setEntity(entity);

		HttpResponse response = null;
		try {
			// A transport failure shows a dialog and then throws a plain Exception, which
			// @SneakyThrows lets escape without a throws clause. main's catch blocks end the
			// process on it.
			response = httpClient.execute(request);
		} catch (Exception e) {
			httpClient.close();

			JOptionPane.getRootFrame().toFront();
			JOptionPane.getRootFrame().setAlwaysOnTop(true);
			JOptionPane.showMessageDialog(JOptionPane.getRootFrame(),
					"An error occured while contacting the server",
					messages.getString("lbAppName"), JOptionPane.ERROR_MESSAGE);
			throw new Exception("An error occured while contacting the server");
		}

		// The body is parsed whatever the HTTP status. Text that is not a JSON object makes the
		// JSONObject constructor throw.
		String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
		AppLogger.info("Response string : " + responseString);
		httpClient.close();

		JSONObject obj = new JSONObject(responseString);
		System.out.println("Json <== : " + obj.toString());
		AppLogger.info("Json <== : " + obj.toString());
		return obj;

	}

}
