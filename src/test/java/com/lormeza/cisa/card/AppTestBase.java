/*
 * Shared setup for the tray tests. A static block starts logging, loads messages and starts one
 * gateway server per JVM. Before each test the exit-catching security manager, card file, gateway
 * data, config, keys and the card service's static counters are reset; after each test the timer,
 * icons and menu are cleared. Helpers write config, gateway and card JSON, run code on other
 * threads, report exit codes and answer modal dialogs.
 */
package com.lormeza.cisa.card;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import common.AppLogger;
import crypto.CryptoUtils;
import device.CardReader;
import i18n.ResourceLoader;
import stubs.Gateway;

/**
 * Runs the program's own code in the test's working folder (target/work) against the gateway
 * stand-in and the virtual card reader; System.exit and modal dialogs are caught and observed.
 */
abstract class AppTestBase {

	static final File gatewayDir = new File("gateway");
	static final File cardFile = new File("card.json");
	static final String serial = "POD0001";
	/**
	 * The card key that order uses, so orders apply to cards made with this UID.
	 */
	static final String uid = "04A1B2C3";
	/**
	 * Byte 0 is 0x04 and byte 5 is 0x14, which CardTypeResolver maps to MIFARE Classic 1K.
	 */
	static final String mifare1kVersion = "04010101001405";
	static String gatewayUrl;

	static {
		gatewayDir.mkdirs();
		AppLogger.init(Start.logFileName);
		Start.messages = ResourceLoader.loadMessages();
		Start.configPath = Start.configFileName;
		// The URL takes the port the started server reports, not the 0 passed in.
		gatewayUrl = "http://127.0.0.1:" + Gateway.start(0, gatewayDir).getAddress().getPort();
	}

	/**
	 * Thrown from checkExit so that System.exit unwinds the calling thread instead of ending the
	 * JVM; exitOf reads the status back.
	 */
	static class Exit extends SecurityException {
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	@BeforeEach
	void resetProgram() throws Exception {
		// Every permission is allowed; only exits are intercepted. It is removed again after each
		// test.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		cardFile.delete();
		// With the card file gone, this makes the shared reader drop any connection held from the
		// previous test's card.
		CardReader.getInstance("").isCardPresent();
		new File(gatewayDir, "gateway.log").delete();
		gateway("{}");
		// An activated device with a known serial is the default; ActivationTest overwrites it.
		config("SerialNumber=" + serial + "\nDeviceName=Front desk\nMachineID=BIOS\n");
		Start.readConfig();
		Start.serverUrl = gatewayUrl;
		Start.hardwareId = "HW1";
		// Key generation is slow, and the key files outlive a test, so the pair is made only once.
		if (!CryptoUtils.hasCraKeys()) {
			CryptoUtils.generateCraKeyPair();
		}
		// Needs the server URL and hardware ID set just above. Each test fetches the gateway key
		// anew.
		CryptoUtils.saveGwPublicKey(Start.sendRequest("REQKEY", "", serial, "").getString("GWPUBKEY"));
		// These statics outlive a test and would leak counts into the next one.
		CardReaderService.writeDone = false;
		CardReaderService.sameCardCount = 0;
		CardReaderService.writeErrorCount = 0;
		CardReaderService.getInstance().lastUid = "";
	}

	@AfterEach
	void closeProgram() throws Exception {
		// Runs on the event thread, which owns the tray and menu; without it the next test would
		// see extra icons.
		SwingUtilities.invokeAndWait(() -> {
			if (CardReaderService.getInstance().pollTimer != null) {
				CardReaderService.getInstance().pollTimer.stop();
			}
			for (TrayIcon icon : Start.tray.getTrayIcons()) {
				icon.setPopupMenu(null);
				Start.tray.remove(icon);
			}
			Start.trayMenu.removeAll();
		});
		System.setSecurityManager(null);
	}

	/**
	 * Shared keys come first and the test's properties follow.
	 */
	static void config(String properties) throws Exception {
		Files.writeString(new File(Start.configFileName).toPath(),
				"ClientID=C1\nLanguage=en\nAEROCloudURI=" + gatewayUrl + "\nSingleInstancePort=0\n" + properties);
	}

	static Properties readConfigFile() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(Start.configFileName)) {
			p.load(in);
		}
		return p;
	}

	/** The gateway stand-in's data: activation codes, queued errors, card orders. */
	static void gateway(String json) throws Exception {
		Files.writeString(new File(gatewayDir, "gateway.json").toPath(), json);
	}

	/** The gateway's pending order for the card. */
	static void order(String cmd, String config, String keys, String stream) throws Exception {
		// keys is inserted inside the brackets as it stands, so callers pass already-quoted JSON
		// elements.
		gateway("{\"cards\":{\"" + uid + "\":{\"CMD\":\"" + cmd + "\",\"config\":\"" + config + "\",\"keys\":[" + keys
				+ "],\"IDS2P\":\"S2P7\",\"SOLICITATION\":\"NO\",\"stream\":\"" + stream + "\"}}}");
	}

	/** A MIFARE card on the virtual reader: block i holds the byte i, every trailer opens with keyA. */
	static void mifareCard(String uid, String version, int blocks, String keyA) throws Exception {
		StringBuilder memory = new StringBuilder();
		for (int i = 0; i < blocks; i++) {
			// Trailers follow the MIFARE layout: every 4th block below 128 (3, 7, ...) and every
			// 16th after (143, 159, ...). Data block 5 holds "05" repeated 16 times.
			boolean trailer = i < 128 ? i % 4 == 3 : i % 16 == 15;
			memory.append(i == 0 ? "" : ",").append('"')
					.append(trailer ? keyA + "FF078069FFFFFFFFFFFF" : String.format("%02X", i).repeat(16)).append('"');
		}
		card(uid, version, 16, memory);
	}

	/** An ISO-B ST card: 4-byte block i holds the byte i. */
	static void isoBCard(String uid, int blocks) throws Exception {
		StringBuilder memory = new StringBuilder();
		for (int i = 0; i < blocks; i++) {
			// Block 10 holds "0A0A0A0A".
			memory.append(i == 0 ? "" : ",").append('"').append(String.format("%02X", i).repeat(4)).append('"');
		}
		// The leading 0x02 makes CardTypeResolver choose ISO-B ST.
		card(uid, "02010101001805", 4, memory);
	}

	private static void card(String uid, String version, int blockSize, CharSequence memory) throws Exception {
		Files.writeString(cardFile.toPath(), "{\"uid\":\"" + uid + "\",\"version\":\"" + version + "\",\"blockSize\":"
				+ blockSize + ",\"blocks\":[" + memory + "]}");
	}

	static String block(int i) throws Exception {
		// Reads the card file each time, so after a write it shows the written data.
		return new org.json.JSONObject(read(cardFile)).getJSONArray("blocks").getString(i);
	}

	static String gatewayLog() throws Exception {
		File log = new File(gatewayDir, "gateway.log");
		return log.exists() ? Files.readString(log.toPath()) : "";
	}

	/** The full tray menu, without the polling timer that the tests replace with direct calls. */
	static void fullMenu() throws Exception {
		SwingUtilities.invokeAndWait(Start::updateTrayMenu);
		// Stopped right after the menu is built, so tests call polling directly.
		CardReaderService.getInstance().pollTimer.stop();
	}

	static String label(int item) {
		return Start.trayMenu.getItem(item).getLabel();
	}

	static FutureTask<Void> async(ThrowingRunnable r) {
		// Running on a new thread leaves the test thread free to answer dialogs; any exception
		// waits in the task for get.
		FutureTask<Void> task = new FutureTask<>(() -> {
			r.run();
			return null;
		});
		new Thread(task).start();
		return task;
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	/** The exit status the task ends with. */
	static int exitOf(FutureTask<Void> task) throws Exception {
		try {
			// A System.exit arrives as an ExecutionException caused by Exit. A normal finish fails
			// the test, other errors are rethrown, and more than 60 s gives TimeoutException.
			task.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Exit) {
				return ((Exit) e.getCause()).status;
			}
			throw e;
		}
		return fail("no exit");
	}

	/** Waits for the program's dialog, fills its text field with input (when given), answers OK and returns its text. */
	static String answerDialog(String input) throws Exception {
		// Polls for up to 30 s (300 × 100 ms) for the first showing dialog.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// Assumes the dialog's content pane holds a JOptionPane first.
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					fill(pane, input);
					// With no input, an OK/Cancel dialog is cancelled, while a plain message
					// dialog is still acknowledged with OK.
					SwingUtilities.invokeAndWait(() -> pane.setValue(input == null && pane.getOptionType() != JOptionPane.DEFAULT_OPTION
							? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION));
					// A dialog with several message parts, such as the code prompt plus its field,
					// is returned as Arrays.toString of them.
					return pane.getMessage() instanceof Object[] ? Arrays.toString((Object[]) pane.getMessage()) : String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
		return fail("no dialog");
	}

	private static void fill(Container c, String input) {
		for (Component child : c.getComponents()) {
			// Every text component, however deeply nested, gets the same input; null leaves them
			// as they are.
			if (child instanceof JTextComponent && input != null) {
				((JTextComponent) child).setText(input);
			}
			if (child instanceof Container) {
				fill((Container) child, input);
			}
		}
	}

	static void assertContains(String text, String part) {
		assertTrue(text.contains(part), () -> "expected \"" + part + "\" in: " + text);
	}

	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}
}
