package mifare;

/** A card's memory: its UID (upper-case hex, "" when unknown) and a set of sectors. */
public class MifareMemoryMap {

    private final MifareSector[] sectors;
    private String uid = "";

    public MifareMemoryMap(byte sectorCount) {
        sectors = new MifareSector[sectorCount & 0xFF];
        for (int i = 0; i < sectors.length; i++) {
            sectors[i] = new MifareSector();
        }
    }

    public MifareSector getSector(int i) {
        return sectors[i];
    }

    public MifareSector[] getSectors() {
        return sectors;
    }

    /** Copies the 16 bytes of a data block into the i-th sector (after its initDataBlocks). */
    public void setDataBlock(int sector, int block, byte[] bytes) {
        System.arraycopy(bytes, 0, sectors[sector].getDataBlock(block), 0, 16);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
