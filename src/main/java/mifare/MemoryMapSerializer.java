package mifare;

import java.io.ByteArrayOutputStream;

import common.HexUtils;

/**
 * Memory map stream (read by WriteStreamParser): UID length, UID, sector count, then per
 * sector its number, its data blocks (3 or 15 x 16 bytes) and its 16-byte trailer.
 */
public class MemoryMapSerializer {

    public byte[] serialize(MifareMemoryMap map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] uid = HexUtils.hexToBytes(map.getUid());
        out.write(uid.length);
        out.writeBytes(uid);
        out.write(map.getSectors().length);
        for (MifareSector s : map.getSectors()) {
            out.write(s.getSectorNumber());
            for (int i = 0; i < s.getDataBlockCount(); i++) {
                out.writeBytes(s.getDataBlock(i));
            }
            out.writeBytes(s.getTrailer());
        }
        return out.toByteArray();
    }
}
