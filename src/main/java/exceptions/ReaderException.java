package exceptions;

/**
 * A card reader or card error; the code is the card's status.
 */
public class ReaderException extends CodedException {

	public ReaderException(int code, String message) {
		super(code, message);
	}
}
