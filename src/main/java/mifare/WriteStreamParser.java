/*
 * Walks the stream with one ByteBuffer, building the map sector by sector. Any shortfall, an empty
 * sector count, a bad or repeated sector number, or leftover bytes rejects the whole stream with
 * IllegalArgumentException.
 */
package mifare;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import common.HexUtils;

/** Reads the memory map stream that MemoryMapSerializer writes; malformed input throws. */
public class WriteStreamParser {

    public MifareMemoryMap parse(byte[] stream) {
        ByteBuffer in = ByteBuffer.wrap(stream);
        try {
            // The first byte is the UID length, read unsigned, so 0 gives an empty UID.
            byte[] uid = new byte[in.get() & 0xFF];
            in.get(uid);
            byte count = in.get();
            if (count == 0) {
                throw new IllegalArgumentException("No sectors in write stream");
            }
            // The map treats the count byte as unsigned, but with duplicates refused no more than
            // 40 sectors can succeed.
            MifareMemoryMap map = new MifareMemoryMap(count);
            map.setUid(HexUtils.bytesToHex(uid));
            boolean[] seen = new boolean[40];
            for (MifareSector s : map.getSectors()) {
                byte number = in.get();
                // The range test must come first: a byte above 127 is negative and would fail as
                // an array index before the duplicate check.
                if ((number & 0xFF) > 39 || seen[number]) {
                    throw new IllegalArgumentException("Bad sector number in write stream: " + (number & 0xFF));
                }
                seen[number] = true;
                s.setSectorNumber(number);
                // The sector number must be set before initDataBlocks, because it decides between
                // 3 and 15 data blocks.
                s.initDataBlocks();
                for (int i = 0; i < s.getDataBlockCount(); i++) {
                    in.get(s.getDataBlock(i));
                }
                in.get(s.getTrailer());
            }
            if (in.hasRemaining()) {
                throw new IllegalArgumentException("Trailing bytes in write stream");
            }
            return map;
        } catch (BufferUnderflowException e) {
            // Short input surfaces as the same exception type as the other format errors.
            throw new IllegalArgumentException("Write stream too short");
        }
    }
}
