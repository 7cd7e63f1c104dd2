/*
 * Checked exception whose only content is the message text passed to its constructor.
 */
package tellevia.bus.message;

public class MessageException extends Exception {

	private static final long serialVersionUID = 0;

	public MessageException(String message) {
		super(message);
	}
}
