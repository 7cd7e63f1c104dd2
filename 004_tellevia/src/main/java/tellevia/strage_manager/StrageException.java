/*
 * Checked exception raised by storage-manager operations, carrying a message, an underlying cause,
 * or both.
 */
package tellevia.strage_manager;

public class StrageException extends Exception {

	private static final long serialVersionUID = 0;

	public StrageException(String msg) {
		super(msg);
	}

	public StrageException(Throwable cause) {
		super(cause);
	}

	public StrageException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
