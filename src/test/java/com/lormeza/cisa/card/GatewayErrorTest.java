/*
 * Feeds gateway error codes through gateway.json and runs Start.checkVersion against them. Codes
 * that end the program run through async so the test can answer the dialog, then read the exit
 * status; code 12 instead clears the device's identity and keys and checks again, and 16 makes the
 * program exchange keys again.
 */
package com.lormeza.cisa.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import crypto.CryptoUtils;

/** The gateway's error codes, as the version check at start meets them. */
class GatewayErrorTest extends AppTestBase {

	@Test
	void fatalErrorsShowTheirMessageAndExit() throws Exception {
		// Each pair is an ERRCODE and the message key shown for it; the code doubles as the
		// failure message of the exit check.
		String[][] errors = { { "2", "PodSNError" }, { "10", "PodSNInvalid" }, { "15", "InvalidCRAPublicKey" } };
		for (String[] error : errors) {
			gateway("{\"errors\":{\"" + serial + "\":[" + error[0] + "]}}");
			var task = async(Start::checkVersion);
			assertEquals(Start.messages.getString(error[1]), answerDialog(null));
			assertEquals(-1, exitOf(task), error[0]);
		}
	}

	@Test
	void updateRequiredDownloadsAndLaunchesUpdater() throws Exception {
		Files.writeString(new File(gatewayDir, "updater.jar").toPath(), "updater v3");
		gateway("{\"minVersion\":\"3.0\"}");
		// A minVersion of 3.0 makes the gateway answer ERR 11; the program copies the served
		// updater.jar into its working folder and exits with 0.
		assertEquals(0, exitOf(async(Start::checkVersion)));
		assertEquals("updater v3", read(new File("updater.jar")));
	}

	@Test
	void deviceResetClearsConfigAndKeysThenChecksAgain() throws Exception {
		gateway("{\"errors\":{\"" + serial + "\":[12]}}");
		var task = async(Start::checkVersion);
		assertEquals(Start.messages.getString("AppIDDeviceNameResetMessage"), answerDialog(null));
		// The queued 12 is used up by the first HELO, so the check after the reset gets the ACK
		// the log ends with.
		task.get();
		assertContains(read(new File("config.properties.bak")), "SerialNumber=" + serial);
		assertNull(readConfigFile().getProperty("SerialNumber"));
		assertNull(readConfigFile().getProperty("DeviceName"));
		assertFalse(CryptoUtils.hasCraKeys() || CryptoUtils.hasGwPublicKey());
		assertTrue(gatewayLog().trim().endsWith("=> {\"CMD\":\"ACK\"}"), gatewayLog());
	}

	@Test
	void invalidGatewayKeyIsExchangedAgain() throws Exception {
		// With the stored gateway key deleted, code 16 makes the program send REQKEY after the
		// error and store a new key.
		new File("gw-public.key").delete();
		gateway("{\"errors\":{\"" + serial + "\":[16]}}");
		Start.checkVersion();
		assertContains(gatewayLog().substring(gatewayLog().indexOf("ERRCODE")), "<= REQKEY");
		assertTrue(CryptoUtils.hasGwPublicKey());
	}
}
