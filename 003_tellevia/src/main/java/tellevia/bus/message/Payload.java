package tellevia.bus.message;

import java.io.InputStream;

/**
 * The data a message carries.
 */
public interface Payload {

	public InputStream getInputStream() throws MessageException;

	/**
	 * Releases the data (a file-based payload deletes its file).
	 */
	public void dispose();
}
