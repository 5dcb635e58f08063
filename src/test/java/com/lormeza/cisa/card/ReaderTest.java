/*
 * Exercises CardReaderService against the simulated reader: finding a reader by name or any
 * reader, polling that sends a card HELO, the limit for a card left in place and a private key
 * that no longer opens. Tray label 4 and the icon show the outcome; gatewayLog shows what reached
 * the gateway.
 */
package com.lormeza.cisa.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import crypto.CryptoUtils;
import device.CardType;

/** The reader, the card HELO, a card left on the reader, a key that no longer opens. */
class ReaderTest extends AppTestBase {

	static void assertIcon(String path) {
		// assertSame passes only if loadImage returns the very image object the tray icon holds.
		assertSame(Start.loadImage(path, ""), Start.tray.getTrayIcons()[0].getImage());
	}

	@Test
	void readerFoundByNameOrAnyWithCard() throws Exception {
		fullMenu();
		CardReaderService crs = CardReaderService.getInstance();
		assertEquals(0, crs.connectReader());
		assertEquals(Start.messages.getString("ChangeStatusConn") + "ACS ACR128U PICC Interface 0", label(4));
		assertIcon("/tray-icon.png");

		CardReaderService.searchAnyReader = true;
		try {
			// Searching any reader with no card present gives this nonzero code, ChangeStatusNoUSB
			// and the warning icon; with a card it gives 0.
			assertEquals(-2146435049, crs.connectReader());
			assertEquals(Start.messages.getString("ChangeStatusNoUSB"), label(4));
			assertIcon("/tray-icon-warning.png");
			mifareCard(uid, mifare1kVersion, 64, "FFFFFFFFFFFF");
			assertEquals(0, crs.connectReader());
		} finally {
			// searchAnyReader is static, so it is reset in finally to keep it out of later tests.
			CardReaderService.searchAnyReader = false;
		}
	}

	@Test
	void pollingSendsCardHeloAndShowsLastConnection() throws Exception {
		fullMenu();
		mifareCard(uid, mifare1kVersion, 64, "FFFFFFFFFFFF");
		CardReaderService.getInstance().startPolling();
		// Waits up to 100 × 100 ms for the HELO, then 300 ms more for the NOP answer and the
		// last-connection label.
		for (int i = 0; i < 100 && !gatewayLog().contains("<= HELO"); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		assertContains(gatewayLog(), "<= HELO PODSN=" + serial + " STATE=CARD SILICONID=" + uid + " CARDTECH=MIFARE");
		assertContains(gatewayLog(), "=> {\"CMD\":\"NOP\"}");
		assertTrue(label(6).matches(Start.messages.getString("MenuItemLastConnection") + "\\d\\d:\\d\\d:\\d\\d"), label(6));
	}

	@Test
	void cardLeftOnReaderAsksForRemovalAfterFortyReads() throws Exception {
		fullMenu();
		mifareCard(uid, mifare1kVersion, 64, "FFFFFFFFFFFF");
		for (int i = 0; i < 42; i++) {
			CardReaderService.getInstance().processCard(CardType.DESFIRE);
		}
		// 42 calls with the same card give 41 HELOs: one call sends none, and the tray ends on
		// RemoveCard with the warning icon.
		assertEquals(41, gatewayLog().split("<= HELO").length - 1);
		assertEquals(Start.messages.getString("RemoveCard"), label(4));
		assertIcon("/tray-icon-warning.png");
	}

	@Test
	void privateKeyThatNoLongerOpensStopsHandling() throws Exception {
		fullMenu();
		String version = System.getProperty("os.version");
		// The CRA keys are made and registered under a changed os.version; once it is restored,
		// the stored private key no longer opens.
		System.setProperty("os.version", version + "-other");
		CryptoUtils.generateCraKeyPair();
		Start.sendRequest("REQKEY", "", serial, "");
		System.setProperty("os.version", version);
		mifareCard(uid, mifare1kVersion, 64, "FFFFFFFFFFFF");
		order("READ", "MIFARE1K", "\"FFFFFFFFFFFF\"", "");
		try {
			var task = async(() -> CardReaderService.getInstance().processCard(CardType.DESFIRE));
			assertEquals(Start.messages.getString("PrivateKeyDecryptionError"), answerDialog(null));
			task.get();
			// Handling stops after the dialog: writeDone is set and only one HELO is logged.
			assertTrue(CardReaderService.writeDone);
			assertEquals(1, gatewayLog().split("<= HELO").length - 1);
		} finally {
			// resetKeys runs in finally so the unusable keys reach no later test.
			CryptoUtils.resetKeys();
		}
	}
}
