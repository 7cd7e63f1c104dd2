/*
 * A ProcessorException subtype holding only a message, catchable on its own or through the
 * ProcessorException that Processor.process declares.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * The exception of MispSoapClient.
 */
public class MispSoapException extends ProcessorException {

    private static final long serialVersionUID = 0;

    public MispSoapException(String message) {
        super(message);
    }
}
