package exceptions;

/**
 * An error with the code the card or the program gives it.
 */
public class CodedException extends Exception {

	public CodedException(int code, String message) {
		super("[" + code + "] " + message);
	}
}
