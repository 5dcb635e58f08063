package mifare;

/**
 * MIFARE Classic layout: sectors 0-31 (zone A) hold 4 blocks each, sectors 32-39 (zone B)
 * 16 blocks each from block 128. Block numbers come back as (unsigned) bytes.
 */
public class MifareSectorUtils {

    public static boolean isZoneA(byte sector) {
        return (sector & 0xFF) < 32;
    }

    public static byte firstBlockOf(byte sector) {
        int s = sector & 0xFF;
        return (byte) (s < 32 ? s * 4 : 128 + (s - 32) * 16);
    }

    public static byte trailerBlockOf(byte sector) {
        return (byte) (firstBlockOf(sector) + (isZoneA(sector) ? 3 : 15));
    }
}
