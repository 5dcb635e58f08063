/*
 * Runs Start.main and its steps against the simulated gateway: config, machine id, version check,
 * key exchange, the single-instance port and the tray.
 */
package com.lormeza.cisa.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import crypto.CryptoUtils;

/** Start: config, version check, key exchange, single instance and the tray. */
class StartTest extends AppTestBase {

	@Test
	void startReadsConfigChecksVersionMakesKeysAndShowsTray() throws Exception {
		config("MachineID=UUID\n");
		CryptoUtils.resetKeys();
		Start.main(new String[0]);
		// invokeAndWait on an empty task waits until the Swing work queued by main has run, so the
		// tray exists before the asserts.
		SwingUtilities.invokeAndWait(() -> { });
		// Closing the socket frees the single-instance port for later starts in the same run.
		Start.singleInstanceSocket.close();

		assertEquals("2.1", readConfigFile().getProperty("Version"));
		// A UUID machine id: 36 hex digits and dashes.
		assertTrue(Start.hardwareId.matches("[0-9A-F-]{36}"), Start.hardwareId);
		assertContains(gatewayLog(), "<= HELO");
		assertContains(gatewayLog(), "<= REQKEY");
		assertTrue(CryptoUtils.hasCraKeys() && CryptoUtils.hasGwPublicKey());
		assertEquals(1, Start.tray.getTrayIcons().length);
		assertEquals(Start.messages.getString("MenuItemVerificationCode"), label(1));
	}

	@Test
	void secondStartExits() throws Exception {
		// Port 0 yields a free port held open here, so main finds the configured single-instance
		// port taken and exits with -1.
		try (ServerSocket running = new ServerSocket(0)) {
			config("SingleInstancePort=" + running.getLocalPort() + "\n");
			assertEquals(-1, exitOf(async(() -> Start.main(new String[0]))));
		}
	}

	@Test
	void machineIdFromEachSourceOrDialog() throws Exception {
		for (String type : new String[] { "BIOS", "DISKDRIVE" }) {
			Start.machineIdType = type;
			Start.hardwareId = "";
			assertFalse(Start.getMachineId().isEmpty(), type);
		}
		Start.machineIdType = "TPM";
		// An unsupported type shows a dialog naming it and exits with -1.
		var task = async(Start::getMachineId);
		assertEquals("Unsupported MachineID: TPM", answerDialog(null));
		assertEquals(-1, exitOf(task));
	}
}
