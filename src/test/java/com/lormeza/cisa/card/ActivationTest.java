/*
 * Checks activation from the first tray menu. Each test starts from a config with no serial number
 * and a gateway that knows one code, builds the first tray, clicks the verification-code item and
 * answers the dialog; a known code must activate the device and bring up the full menu, and a
 * cancel must change nothing.
 */
package com.lormeza.cisa.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Activation from the tray's verification-code item. */
class ActivationTest extends AppTestBase {

	@BeforeEach
	void notActivated() throws Exception {
		// This replaces the base class's config, so no serial number is present.
		config("MachineID=BIOS\n");
		Start.readConfig();
		gateway("{\"activationCodes\":{\"A1B2C3\":{\"PODSN\":\"POD0042\",\"DEVICENAME\":\"Back office\",\"IDS2P\":\"S2P1\"}}}");
		SwingUtilities.invokeAndWait(new AppStarter());
	}

	void clickVerificationCode() {
		// invokeLater keeps the modal dialog from blocking the test thread, which must answer it.
		SwingUtilities.invokeLater(() -> Start.trayMenu.getItem(1).getActionListeners()[0]
				.actionPerformed(new ActionEvent(Start.trayMenu.getItem(1), ActionEvent.ACTION_PERFORMED, "")));
	}

	@Test
	void codeActivatesDeviceAndShowsFullMenu() throws Exception {
		clickVerificationCode();
		answerDialog("A1B2C3");
		// Waits up to 10 s (100 × 100 ms) for the full 12-item menu to appear.
		for (int i = 0; i < 100 && Start.trayMenu.getItemCount() < 12; i++) {
			Thread.sleep(100);
		}
		assertEquals("POD0042", readConfigFile().getProperty("SerialNumber"));
		assertEquals("Back office", readConfigFile().getProperty("DeviceName"));
		// The key request must follow the activation in the gateway log.
		assertContains(gatewayLog().substring(gatewayLog().indexOf("<= ACTIV")), "<= REQKEY");
		assertEquals(12, Start.trayMenu.getItemCount());
		assertContains(label(0), "Back office");
		assertContains(label(2), "POD0042");
		assertEquals(1, Start.tray.getTrayIcons().length);
	}

	@Test
	void emptyCodeChangesNothing() throws Exception {
		clickVerificationCode();
		answerDialog(null);
		// An empty task queued behind the click makes sure the listener has finished before the
		// checks run.
		SwingUtilities.invokeAndWait(() -> { });
		assertNull(readConfigFile().getProperty("SerialNumber"));
		assertFalse(gatewayLog().contains("SNFORACT"));
		assertEquals(4, Start.trayMenu.getItemCount());
	}
}
