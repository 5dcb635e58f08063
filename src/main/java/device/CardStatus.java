package device;

/** Status strings of CardResponse: SUCCESS, otherwise the card's status word in decimal. */
public class CardStatus {
    public static final String SUCCESS = "0";
}
