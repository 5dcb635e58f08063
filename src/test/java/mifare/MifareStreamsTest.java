/*
 * Checks MifareSectorUtils block numbers for both sector sizes, that WriteStreamParser and
 * MemoryMapSerializer undo each other, and which write and read streams are refused.
 */
package mifare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class MifareStreamsTest {

	static final HexFormat HEX = HexFormat.of().withUpperCase();

	@Test
	void blocksOfBothZones() {
		// Sectors 0 to 31 have 4 blocks (31 × 4 = 0x7C), sectors 32 to 39 have 16 from block 128
		// (128 + 7 × 16 = 0xF0); bytes above 0x7F are negative Java bytes, printed unsigned.
		assertEquals("00 03 7C 7F 80 8F F0 FF", HEX.withDelimiter(" ").formatHex(new byte[] {
				MifareSectorUtils.firstBlockOf((byte) 0), MifareSectorUtils.trailerBlockOf((byte) 0),
				MifareSectorUtils.firstBlockOf((byte) 31), MifareSectorUtils.trailerBlockOf((byte) 31),
				MifareSectorUtils.firstBlockOf((byte) 32), MifareSectorUtils.trailerBlockOf((byte) 32),
				MifareSectorUtils.firstBlockOf((byte) 39), MifareSectorUtils.trailerBlockOf((byte) 39) }));
	}

	@Test
	void writeStreamParsedAndSerializedBackUnchanged() {
		// UID length 04, the UID, two sectors: 05 with 48 data bytes and a trailer, 0x21 = 33 with
		// 240 and a trailer.
		byte[] stream = HEX.parseHex("04A1B2C3D4" + "02" + "05" + "11".repeat(48) + "A0".repeat(16)
				+ "21" + "22".repeat(240) + "B0".repeat(16));
		MifareMemoryMap map = new WriteStreamParser().parse(stream);
		assertEquals("A1B2C3D4", map.getUid());
		assertEquals(33, map.getSectors()[1].getSectorNumber());
		assertArrayEquals(stream, new MemoryMapSerializer().serialize(map));
	}

	@Test
	void malformedStreamsRejected() {
		String sector = "05" + "11".repeat(48) + "A0".repeat(16);
		// Empty; a count of one with no sector; one extra trailing byte; sector 05 twice; sector
		// 0x28 = 40, past sector 39; and a record missing its first two bytes, so 0x11 is read as
		// the sector number with 62 bytes behind it, two short of 64.
		for (String bad : new String[] { "", "04A1B2C3D401", "04A1B2C3D401" + sector + "00", "0002" + sector + sector,
				"0001" + "28" + "11".repeat(48) + "A0".repeat(16), "0001" + sector.substring(4) }) {
			assertThrows(RuntimeException.class, () -> new WriteStreamParser().parse(HEX.parseHex(bad)), bad);
		}
		// The first byte is the count: 0x28 = 40 followed by 40 bytes parses to 40 entries, while
		// 06 followed by four bytes throws.
		assertEquals(40, new MifareReadParser().parse(HEX.parseHex(
				"28000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F2021222324252627")).length);
		assertThrows(IllegalArgumentException.class, () -> new MifareReadParser().parse(HEX.parseHex("0600010203")));
	}
}
