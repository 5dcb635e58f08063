/*
 * Drives card handling against a simulated card and the gateway, then checks three things: the
 * stream the gateway logged, the card's blocks after a WRITE, and tray label 4. Each test builds a
 * card with mifareCard or isoBCard, sets the pending order with order, runs processCard once
 * through handleCard and reads the log back through posted. Static program state such as
 * CardReaderService.writeDone carries over, so it is reset by resetProgram or by hand before a
 * second case.
 */
package com.lormeza.cisa.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;

import common.HexUtils;
import device.CardType;
import exceptions.ReaderException;

/** The gateway's READ and WRITE orders on MIFARE and ISO-B cards. */
class CardReadWriteTest extends AppTestBase {

	/**
	 * Key the simulated MIFARE cards are made to open with; an order offering only FFFFFFFFFFFF
	 * cannot authenticate.
	 */
	static final String keyA = "A0A1A2A3A4A5";
	/** Four GetVersion frames, as a DESFire-sized answer. */
	static final String mifare4kVersion = "04010101001805".repeat(4);

	@BeforeEach
	void menu() throws Exception {
		fullMenu();
	}

	static void handleCard() throws Exception {
		// Every case passes DESFIRE here, whether the simulated card is MIFARE or ISO-B.
		CardReaderService.getInstance().processCard(CardType.DESFIRE);
	}

	/** The stream the gateway logged for the card's READ or WRITE. */
	static String posted(String cmd) throws Exception {
		// Takes the first log line of the form "<CMD> <uid> S2P7 <stream>", so an order logged
		// under another IDS2P or card is not found.
		String line = gatewayLog().lines().filter(l -> l.startsWith(cmd + " " + uid + " S2P7 ")).findFirst().orElse("");
		// With no match, line is "" and lastIndexOf gives -1, so substring(0) returns "" and
		// callers can assert nothing was posted.
		return line.substring(line.lastIndexOf(' ') + 1);
	}

	static String blocks(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) {
			// Each block is 16 bytes equal to its own index: blocks(4, 6) is 16 bytes 04, then 16
			// of 05, then 16 of 06.
			sb.append(String.format("%02X", i).repeat(16));
		}
		return sb.toString();
	}

	@Test
	void readMifare1kWithTheKeyThatOpens() throws Exception {
		mifareCard(uid, mifare1kVersion, 64, keyA);
		order("READ", "MIFARE1K", "\"FFFFFFFFFFFF\",\"" + keyA + "\"", "");
		handleCard();
		String zeros = "00".repeat(16);
		// Expected: 0006, then records for sectors 00 to 05, each the sector byte, three data
		// blocks and the trailer as 16 zero bytes; sector 1 is 01 + blocks 4..6 + zeros.
		assertEquals("0006" + "00" + blocks(0, 2) + zeros + "01" + blocks(4, 6) + zeros + "02" + blocks(8, 10) + zeros
				+ "03" + blocks(12, 14) + zeros + "04" + blocks(16, 18) + zeros + "05" + blocks(20, 22) + zeros, posted("READ"));
		assertEquals(Start.messages.getString("RemoveCard"), label(4));
		assertTrue(CardReaderService.writeDone);
	}

	@Test
	void readWithAnotherTypesConfigWithoutIds2pOrWithoutWorkKey() throws Exception {
		mifareCard(uid, mifare1kVersion, 64, keyA);
		// A DESFIRE config still reads the MIFARE 1k card, with the same start of stream.
		order("READ", "DESFIRE", "\"" + keyA + "\"", "");
		handleCard();
		assertTrue(posted("READ").startsWith("0006" + "00" + blocks(0, 2)));

		resetProgram();
		mifareCard(uid, mifare1kVersion, 64, keyA);
		order("READ", "MIFARE1K", "\"" + keyA + "\"", "");
		// Removing S2P7 from gateway.json leaves the order without its IDS2P; RemoveCard is still
		// shown, but no READ is logged.
		gateway(read(new File(gatewayDir, "gateway.json")).replace("S2P7", ""));
		handleCard();
		assertEquals(Start.messages.getString("RemoveCard"), label(4));
		assertFalse(gatewayLog().contains("READ " + uid));

		resetProgram();
		mifareCard(uid, mifare1kVersion, 64, keyA);
		order("READ", "MIFARE1K", "", "");
		assertThrows(ReaderException.class, CardReadWriteTest::handleCard);
	}

	@Test
	void readMifare4kWithZoneB() throws Exception {
		mifareCard(uid, mifare4kVersion, 256, keyA);
		order("READ", "DESFIRE", "\"" + keyA + "\"", "");
		handleCard();
		String stream = posted("READ");
		// 2 header bytes, 32 small sectors of 1 + 64 bytes, 8 large ones of 1 + 256 bytes: 2 +
		// 2080 + 2056 = 4138 bytes, 8276 hex characters.
		assertEquals(2 * (2 + 32 * 65 + 8 * 257), stream.length());
		// The last record is sector 0x27 = 39: blocks 240 to 254 and its zeroed trailer.
		assertTrue(stream.endsWith("27" + blocks(240, 254) + "00".repeat(16)));
	}

	@Test
	void readIsoBIdentityDateAndCodes() throws Exception {
		isoBCard(uid, 64);
		order("READ", "ISOB4K", "", "");
		handleCard();
		StringBuilder expected = new StringBuilder("0202020203030303" + "07070707");
		// block takes 8, 13, …, 0x2B and each pass adds five blocks, so blocks 8 to 0x2F follow
		// blocks 2, 3 and 7: 43 blocks, 172 bytes.
		for (int block = 0x08; block <= 0x2B; block += 5) {
			for (int i = block; i < block + 5; i++) {
				expected.append(String.format("%02X", i).repeat(4));
			}
		}
		assertEquals(expected.toString(), posted("READ"));
	}

	@Test
	void writeMifareDataBlocksAndTrailers() throws Exception {
		mifareCard(uid, mifare4kVersion, 256, keyA);
		// Key A B0B1B2B3B4B5, access bytes FF078069, key B FFFFFFFFFFFF.
		String trailer = "B0B1B2B3B4B5FF078069FFFFFFFFFFFF";
		// UID length 04, the UID, sector count 02, then per sector its number, data and trailer:
		// sector 1 has 48 data bytes, sector 0x21 = 33 has 240.
		String stream = "04" + uid + "02" + "01" + "AB".repeat(48) + trailer + "21" + "CD".repeat(240) + keyA + "FF078069FFFFFFFFFFFF";
		order("WRITE", "DESFIRE", "\"FFFFFFFFFFFF\",\"" + keyA + "\"", stream);
		handleCard();
		assertEquals("AB".repeat(16), block(4));
		assertEquals("AB".repeat(16), block(6));
		assertEquals(trailer, block(7));
		// Sector 33 starts at 128 + (33 − 32) × 16 = 144, so block 146 is its third data block.
		assertEquals("CD".repeat(16), block(146));
		assertEquals(stream, posted("WRITE"));
		assertEquals(Start.messages.getString("RemoveCard"), label(4));
		assertTrue(CardReaderService.writeDone);
	}

	@Test
	void writeWithWrongKeysRetriesTenTimesOrBadStreamIsRefused() throws Exception {
		mifareCard(uid, mifare1kVersion, 64, keyA);
		order("WRITE", "MIFARE1K", "\"FFFFFFFFFFFF\"", "04" + uid + "0101" + "AB".repeat(48) + keyA + "FF078069FFFFFFFFFFFF");
		// Each of ten tries shows CardAuthError with writeDone still false; only after the tenth
		// is it true, and block 4 keeps its old filling.
		for (int i = 1; i <= 10; i++) {
			assertFalse(CardReaderService.writeDone);
			handleCard();
			assertEquals(Start.messages.getString("CardAuthError"), label(4));
		}
		assertTrue(CardReaderService.writeDone);
		assertEquals("04".repeat(16), block(4));

		CardReaderService.writeDone = false;
		CardReaderService.writeErrorCount = 0;
		// 0401 declares a 4-byte UID but carries one byte, so it is refused and nothing is posted.
		order("WRITE", "MIFARE1K", "\"" + keyA + "\"", "0401");
		handleCard();
		assertEquals(Start.messages.getString("InvalidWriteStream"), label(4));
		assertEquals("", posted("WRITE"));
	}

	@Test
	void writeIsoBDateAndCodes() throws Exception {
		isoBCard(uid, 64);
		// The header travels as hex of its bytes, yet the logged WRITE shows it as text.
		String header = HexUtils.bytesToHex("CARD-HEADER-0001".getBytes());
		StringBuilder codes = new StringBuilder();
		for (int i = 1; i <= 8; i++) {
			// Eight 20-byte codes, 160 bytes, fill 40 four-byte blocks, 8 to 0x2F, after the
			// 4-byte value in block 7.
			codes.append(String.format("%02X", 0xC0 + i).repeat(20));
		}
		order("WRITE", "ISOB4K", "", header + "20261217" + codes);
		handleCard();
		assertEquals("20261217", block(7));
		assertEquals("C1C1C1C1", block(8));
		assertEquals("C8C8C8C8", block(0x2F));
		assertEquals("CARD-HEADER-0001" + "20261217" + codes, posted("WRITE"));

		resetProgram();
		// The same write on a card built with 0x2B instead of 64 ends in CardWriteError and posts
		// no WRITE.
		isoBCard(uid, 0x2B);
		order("WRITE", "ISOB4K", "", header + "20261217" + codes);
		handleCard();
		assertEquals(Start.messages.getString("CardWriteError"), label(4));
		assertEquals("", posted("WRITE"));
	}
}
