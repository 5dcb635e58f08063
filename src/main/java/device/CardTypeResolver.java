package device;

public class CardTypeResolver {

    /**
     * Card type from the GetVersion bytes (0 vendor, 1 type, 2 subtype, 3 major, 4 minor,
     * 5 storage size, 6 protocol): STMicroelectronics (0x02) is an ISO-B ST card, a 1 KB
     * storage size (0x14) a MIFARE Classic 1K, anything else a DESFire.
     */
    public static CardType fromVersion(String hex) {
        if (hex.length() >= 2 && Integer.parseInt(hex.substring(0, 2), 16) == 0x02) {
            return CardType.ISOB_ST_4K;
        }
        if (hex.length() >= 12 && Integer.parseInt(hex.substring(10, 12), 16) == 0x14) {
            return CardType.MIFARE_CLASSIC_1K;
        }
        return CardType.DESFIRE;
    }
}
