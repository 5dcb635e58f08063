package mifare;

/** One sector: its number, its data blocks (3 in zone A, 15 in zone B) and its trailer. */
public class MifareSector {

    private byte sectorNumber;
    private byte[][] dataBlocks = new byte[0][];
    private final byte[] trailer = new byte[16];

    public byte getSectorNumber() {
        return sectorNumber;
    }

    public void setSectorNumber(byte sectorNumber) {
        this.sectorNumber = sectorNumber;
    }

    public void initDataBlocks() {
        dataBlocks = new byte[MifareSectorUtils.isZoneA(sectorNumber) ? 3 : 15][16];
    }

    public int getDataBlockCount() {
        return dataBlocks.length;
    }

    public byte[] getDataBlock(int i) {
        return dataBlocks[i];
    }

    /** The 16-byte sector trailer (zeros when not read), filled in place. */
    public byte[] getTrailer() {
        return trailer;
    }
}
