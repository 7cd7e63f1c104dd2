package tellevia.bus.message;

import java.io.File;

/**
 * A payload kept in a file of a work folder.
 */
public interface FileBasedPayload extends Payload {

	public File getWorkDir();

	public void setWorkDir(File workDir);

	public void load(File file) throws MessageException;

	public void save(File file) throws MessageException;

	public void save(File file, String inputEncoding, String outputEncoding) throws MessageException;
}
