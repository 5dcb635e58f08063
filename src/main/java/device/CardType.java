/*
 * Lists the three card kinds handled, each with its CARDSCONFIG key and CARDTECH value; MIFARE
 * Classic 1K reports its technology as "MIFARE".
 */
package device;

public enum CardType implements CardTechnology {
    MIFARE_CLASSIC_1K("MIFARE1K", "MIFARE"),
    DESFIRE("DESFIRE", "DESFIRE"),
    ISOB_ST_4K("ISOB4K", "ISOB");

    private final String configType;
    private final String tech;

    CardType(String configType, String tech) {
        this.configType = configType;
        this.tech = tech;
    }

    public String getCardConfigType() {
        return configType;
    }

    public String getCardTech() {
        return tech;
    }
}
