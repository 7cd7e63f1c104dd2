/*
 * Checked exception that Processor.process declares; it carries only the message text given to its
 * constructor.
 */
package tellevia.bus.processor;

public class ProcessorException extends Exception {

	private static final long serialVersionUID = 0;

	public ProcessorException(String message) {
		super(message);
	}
}
