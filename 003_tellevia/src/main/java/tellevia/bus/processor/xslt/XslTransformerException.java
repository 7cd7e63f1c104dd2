/*
 * A ProcessorException subtype with only a message; a handler for ProcessorException, as
 * Processor.process declares, receives it as well.
 */
package tellevia.bus.processor.xslt;

import tellevia.bus.processor.ProcessorException;

/**
 * The exception of XslTransformer.
 */
public class XslTransformerException extends ProcessorException {

    private static final long serialVersionUID = 0;

    public XslTransformerException(String message) {
        super(message);
    }
}
