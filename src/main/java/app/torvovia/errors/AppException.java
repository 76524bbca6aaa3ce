package app.torvovia.errors;

/**
 * An App Exception is a general exception that extends the java.lang.Exception.
 */
public class AppException extends Exception {

	public AppException(String msg) {
		// Only the message is kept; no cause is attached to this exception.
		super(msg);
	}

}
