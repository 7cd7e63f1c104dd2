/*
 * A MessageException subtype that adds nothing but its own type, so callers can catch it apart
 * from other message errors.
 */
package tellevia.bus.message;

public class StandardMessageException extends MessageException {

	private static final long serialVersionUID = 0;

	public StandardMessageException(String message) {
		super(message);
	}
}
