// Stand-in for a PC/SC contactless card reader (ACS ACR128U) and the card on it: TerminalFactory type
// "Virtual" with one terminal that holds a card while the file named by -Dvirtual.card exists.
// Card file: {"uid":"04A1B2C3","version":"04010101001405","blockSize":16,"blocks":["<hex of one block>", ...]}
// version: GetVersion bytes; blockSize 16: MIFARE Classic (1K: 64 blocks, 4K: 256; key A = first 6 bytes of
// each sector trailer), 4: ISO-B ST card (no authentication). Writes are saved back to the file; changing
// the file from outside counts as taking the card away and putting one on again.
// Registered by stubs/virtual-reader.security, run with -Djava.security.properties=stubs/virtual-reader.security
// -Djavax.smartcardio.TerminalFactory.DefaultType=Virtual -Dvirtual.card=<card file>.
package stubs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a single terminal whose card answers APDUs from the card file held in memory; waiting,
 * ByteBuffer transmit and exclusive access are not carried out as in javax.smartcardio.
 */
public class VirtualReaderProvider extends Provider {

	static final HexFormat HEX = HexFormat.of().withUpperCase();

	public VirtualReaderProvider() {
		super("VirtualReader", "1.0", "Virtual contactless reader");
		put("TerminalFactory.Virtual", Factory.class.getName());
	}

	static File cardFile() {
		return new File(System.getProperty("virtual.card", "card.json"));
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory() {
		}

		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				public List<CardTerminal> list(State state) {
					boolean present = cardFile().exists();
					boolean match = state == State.ALL || state == State.CARD_PRESENT && present || state == State.CARD_ABSENT && !present;
					return match ? List.of(TERMINAL) : List.of();
				}

				// Throws in this stub, unlike javax.smartcardio, whose waitForChange blocks until
				// a terminal changes state or the timeout passes.
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	static final CardTerminal TERMINAL = new CardTerminal() {
		public String getName() {
			return "ACS ACR128U PICC Interface 0";
		}

		public boolean isCardPresent() {
			return cardFile().exists();
		}

		// The protocol argument is ignored here, while javax.smartcardio rejects an invalid
		// protocol name with IllegalArgumentException.
		public Card connect(String protocol) throws CardException {
			if (!isCardPresent()) {
				throw new CardNotPresentException("No card on the reader");
			}
			return new VirtualCard();
		}

		// Throws in this stub, unlike javax.smartcardio, which waits up to the timeout for a card.
		public boolean waitForCardPresent(long timeout) {
			throw new UnsupportedOperationException();
		}

		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	};

	static class VirtualCard extends Card {
		JSONObject json;
		byte[] uid, version, memory;
		byte[][] keys = new byte[256][];
		int blockSize, sector = -1, versionPos;
		long stamp;

		VirtualCard() throws CardException {
			try {
				stamp = cardFile().lastModified();
				json = new JSONObject(Files.readString(cardFile().toPath()));
				uid = HEX.parseHex(json.getString("uid"));
				version = HEX.parseHex(json.optString("version"));
				blockSize = json.getInt("blockSize");
				JSONArray blocks = json.getJSONArray("blocks");
				memory = new byte[blocks.length() * blockSize];
				for (int i = 0; i < blocks.length(); i++) {
					System.arraycopy(HEX.parseHex(blocks.getString(i)), 0, memory, i * blockSize, blockSize);
				}
			} catch (Exception e) {
				throw new CardException("Unreadable card file " + cardFile(), e);
			}
		}

		static int sectorOf(int block) {
			return block < 128 ? block / 4 : 32 + (block - 128) / 16;
		}

		static int trailerOf(int sector) {
			return sector < 32 ? sector * 4 + 3 : 128 + (sector - 32) * 16 + 15;
		}

		ResponseAPDU answer(CommandAPDU c) throws CardException {
			if (!cardFile().exists() || cardFile().lastModified() != stamp) {
				throw new CardException("Card removed");
			}
			int cla = c.getCLA(), ins = c.getINS(), p2 = c.getP2(), block = c.getP1() << 8 | p2;
			byte[] d = c.getData();
			boolean mifare = blockSize == 16;
			if (cla == 0xFF && ins == 0xCA) {
				return reply(uid, 0x9000);
			}
			if (cla == 0x90 && (ins == 0x60 || ins == 0xAF)) {
				int from = ins == 0x60 ? 0 : versionPos;
				versionPos = Math.min(from + 7, version.length);
				return reply(Arrays.copyOfRange(version, from, versionPos), versionPos < version.length ? 0x91AF : 0x9100);
			}
			if (cla == 0xFF && ins == 0x82 && d.length == 6) {
				keys[p2] = d;
				return reply(null, 0x9000);
			}
			if (cla == 0xFF && ins == 0x86 && d.length == 5) {
				int s = sectorOf((d[1] & 0xFF) << 8 | d[2] & 0xFF), t = trailerOf(s) * 16;
				byte[] key = keys[d[4] & 0xFF];
				boolean ok = mifare && d[3] == 0x60 && key != null && t + 6 <= memory.length
						&& Arrays.equals(key, Arrays.copyOfRange(memory, t, t + 6));
				sector = ok ? s : -1;
				return reply(null, ok ? 0x9000 : 0x6300);
			}
			if (cla == 0xFF && (ins == 0xB0 || ins == 0xD6)) {
				int n = ins == 0xB0 ? c.getNe() : d.length, offset = block * blockSize;
				if (offset + n > memory.length) {
					return reply(null, 0x6A82);
				}
				for (int b = block; mifare && b <= (offset + n - 1) / 16; b++) {
					if (sectorOf(b) != sector) {
						return reply(null, 0x6982);
					}
				}
				if (ins == 0xB0) {
					return reply(Arrays.copyOfRange(memory, offset, offset + n), 0x9000);
				}
				System.arraycopy(d, 0, memory, offset, n);
				save();
				return reply(null, 0x9000);
			}
			if (cla == 0xFF && ins == 0x00 && c.getP1() == 0x40) {
				System.out.println("LED state: " + HEX.toHexDigits((byte) p2));
				return reply(null, 0x9000);
			}
			return reply(null, 0x6D00);
		}

		void save() throws CardException {
			JSONArray blocks = new JSONArray();
			for (int i = 0; i < memory.length; i += blockSize) {
				blocks.put(HEX.formatHex(memory, i, i + blockSize));
			}
			try {
				Files.writeString(cardFile().toPath(), json.put("blocks", blocks).toString(1));
			} catch (Exception e) {
				throw new CardException("Card file not written", e);
			}
			stamp = cardFile().lastModified();
		}

		static ResponseAPDU reply(byte[] data, int sw) {
			byte[] r = Arrays.copyOf(data == null ? new byte[0] : data, (data == null ? 0 : data.length) + 2);
			r[r.length - 2] = (byte) (sw >> 8);
			r[r.length - 1] = (byte) sw;
			return new ResponseAPDU(r);
		}

		final CardChannel channel = new CardChannel() {
			public Card getCard() {
				return VirtualCard.this;
			}

			public int getChannelNumber() {
				return 0;
			}

			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				return answer(command);
			}

			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException();
			}

			public void close() {
			}
		};

		public ATR getATR() {
			return new ATR(new byte[] { 0x3B, 0x00 });
		}

		public String getProtocol() {
			return "T=1";
		}

		public CardChannel getBasicChannel() {
			return channel;
		}

		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("No logical channels");
		}

		/**
		 * Does nothing here, while javax.smartcardio takes exclusive access to the card.
		 */
		public void beginExclusive() {
		}

		public void endExclusive() {
		}

		public byte[] transmitControlCommand(int code, byte[] command) throws CardException {
			throw new CardException("No control commands");
		}

		/**
		 * Does nothing, so this card keeps answering, whereas javax.smartcardio makes later calls
		 * on a disconnected card throw IllegalStateException.
		 */
		public void disconnect(boolean reset) {
		}
	}
}
