package device;

public interface CardTechnology {
    /** Key of the card's entry in the gateway's CARDSCONFIG. */
    String getCardConfigType();

    /** Sent to the gateway as CARDTECH. */
    String getCardTech();
}
