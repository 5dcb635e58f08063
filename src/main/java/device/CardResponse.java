package device;

/** Outcome of a reader command: status (see CardStatus), data (upper-case hex), message. */
public class CardResponse {
    public String status;
    public String data;
    public String message;

    public CardResponse(String status, String data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }
}
