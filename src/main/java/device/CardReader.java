/*
 * Sends hex APDU strings through javax.smartcardio to the terminal whose name contains the given
 * text and turns each ResponseAPDU into a CardResponse. transmit opens the connection lazily and
 * caches it in card. drop discards it whenever the card is absent or a transmission fails, so the
 * next command reconnects. Most commands go through call, which turns CardException into status
 * "-1"; readCardUid and readUidAlternate let it propagate. Status "0" is success; any other status
 * is the status word in decimal.
 */
package device;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import common.HexUtils;

/**
 * The contactless reader, driven with PC/SC pseudo-APDUs. One shared instance; the card
 * connection is kept while the card stays and made again on the next use once it is gone.
 */
public class CardReader {

    private static CardReader instance;

    private final String name;
    /**
     * Null while not connected; transmit fills it and drop clears it.
     */
    private Card card;

    private CardReader(String name) {
        this.name = name;
    }

    /** The reader whose terminal name contains name ("" = the first terminal listed). */
    public static CardReader getInstance(String name) {
        if (instance == null) {
            instance = new CardReader(name);
        }
        return instance;
    }

    public CardResponse isCardPresent() {
        try {
            CardTerminal t = terminal();
            if (t == null) {
                // "-1" covers no reader, no card and exceptions alike, kept apart from the success
                // status "0".
                return new CardResponse("-1", "", "No reader");
            }
            if (t.isCardPresent()) {
                return new CardResponse(CardStatus.SUCCESS, "", "Card present");
            }
            // The card has left, so the cached connection is discarded and the next card gets a
            // new one.
            drop();
            return new CardResponse("-1", "", "No card");
        } catch (CardException e) {
            drop();
            return new CardResponse("-1", "", e.getMessage());
        }
    }

    /** Throws when the transmission fails. */
    public CardResponse readCardUid() throws CardException {
        // PC/SC Get Data for the UID; Le 00 asks for the full length, and the UID arrives as the
        // response data.
        return toResponse(transmit("FFCA000000"));
    }

    /** Reads the UID again over a new connection. */
    public CardResponse readUidAlternate() throws CardException {
        // Dropping first forces the UID to be read over a new connection.
        drop();
        return readCardUid();
    }

    public CardResponse getDesfireVersion() {
        try {
            ResponseAPDU r = transmit("9060000000");
            StringBuilder data = new StringBuilder(HexUtils.bytesToHex(r.getData()));
            // While the card answers 0x91AF, further frames follow, and each one's data is
            // appended.
            while (r.getSW() == 0x91AF) {
                r = transmit("90AF000000");
                data.append(HexUtils.bytesToHex(r.getData()));
            }
            CardResponse response = toResponse(r);
            // Status and message come from the last frame, but the data is the concatenation of
            // every frame.
            response.data = data.toString();
            return response;
        } catch (CardException e) {
            return new CardResponse("-1", "", e.getMessage());
        }
    }

    /** keyAndSlot: the 6-byte key A followed by the reader's key slot (one byte). */
    public CardResponse authenticate(String block, String keyAndSlot) {
        // The last two hex characters are the slot. "FFFFFFFFFFFF01" loads key "FFFFFFFFFFFF" into
        // slot "01" with "FF82000106FFFFFFFFFFFF".
        int n = keyAndSlot.length() - 2;
        String key = keyAndSlot.substring(0, n);
        String slot = keyAndSlot.substring(n);
        CardResponse r = call("FF8200" + slot + lc(key) + key);
        // Authentication runs only once the key is loaded; otherwise the load's failure is
        // returned.
        return r.status.equals(CardStatus.SUCCESS) ? call("FF860000050100" + block + "60" + slot) : r;
    }

    public CardResponse readBlocks(String block, String length) {
        return call("FFB000" + block + length);
    }

    public CardResponse writeBlocks(String block, String data) {
        // The length byte comes from the data, so 16 bytes (32 hex characters) gives "10".
        return call("FFD600" + block + lc(data) + data);
    }

    /** Read Binary on an ISO-B ST card (4-byte blocks). */
    public CardResponse readField(String block, String length) {
        return readBlocks(block, length);
    }

    public CardResponse readDateField(String block, String length) {
        return readBlocks(block, length);
    }

    /**
     * Never throws on a CardException; it returns a "-1" response instead. Malformed hex still
     * throws IllegalArgumentException from parsing.
     */
    CardResponse call(String apdu) {
        try {
            return toResponse(transmit(apdu));
        } catch (CardException e) {
            return new CardResponse("-1", "", e.getMessage());
        }
    }

    private ResponseAPDU transmit(String apdu) throws CardException {
        try {
            if (card == null) {
                CardTerminal t = terminal();
                if (t == null) {
                    throw new CardException("No reader");
                }
                // "*" accepts whatever protocol the card offers.
                card = t.connect("*");
            }
            return card.getBasicChannel().transmit(new CommandAPDU(HexUtils.hexToBytes(apdu)));
        } catch (CardException e) {
            // Clearing the connection on any failure means the next call reconnects; the exception
            // still reaches the caller.
            drop();
            throw e;
        }
    }

    private CardTerminal terminal() throws CardException {
        for (CardTerminal t : TerminalFactory.getDefault().terminals().list()) {
            // The empty name is contained in every name, so "" selects the first terminal listed.
            if (t.getName().contains(name)) {
                return t;
            }
        }
        return null;
    }

    private void drop() {
        if (card != null) {
            try {
                // false leaves the card unreset. An error while disconnecting is ignored and the
                // reference is cleared anyway.
                card.disconnect(false);
            } catch (CardException e) {
                // the card is gone already
            }
            card = null;
        }
    }

    private static CardResponse toResponse(ResponseAPDU r) {
        int sw = r.getSW();
        // 0x9000 and 0x9100 both count as success. Any other word is given in decimal, so 0x6982
        // gives status "27010" and message "SW 6982".
        String status = sw == 0x9000 || sw == 0x9100 ? CardStatus.SUCCESS : Integer.toString(sw);
        return new CardResponse(status, HexUtils.bytesToHex(r.getData()), String.format("SW %04X", sw));
    }

    private static String lc(String hex) {
        // Counts bytes as two hex digits, so 12 hex characters give "06".
        return String.format("%02X", hex.length() / 2);
    }
}
