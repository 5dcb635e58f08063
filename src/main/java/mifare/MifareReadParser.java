/*
 * Turns a read request into sectors that carry only their numbers, with no data blocks allocated.
 */
package mifare;

/** Read stream: sector count (1 byte), then that many sector numbers. */
public class MifareReadParser {

    public MifareSector[] parse(byte[] stream) {
        // The count byte must equal the bytes that follow, so {02, 05, 20} is accepted and gives
        // sectors 5 and 32. A count of 0 is rejected through the length check.
        if (stream.length < 2 || stream.length != 1 + (stream[0] & 0xFF)) {
            throw new IllegalArgumentException("Malformed read stream");
        }
        MifareSector[] sectors = new MifareSector[stream.length - 1];
        for (int i = 0; i < sectors.length; i++) {
            // Sector numbers run from 0 to 39; the mask keeps values above 127 from reading as
            // negative.
            if ((stream[i + 1] & 0xFF) > 39) {
                throw new IllegalArgumentException("Sector number out of range: " + stream[i + 1]);
            }
            sectors[i] = new MifareSector();
            sectors[i].setSectorNumber(stream[i + 1]);
        }
        return sectors;
    }
}
