/*
 * A checked subtype of ProcessorException that carries a message and nothing else; catching
 * ProcessorException also covers it.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * The exception of XpathFilter.
 */
public class XpathFilterException extends ProcessorException {

    private static final long serialVersionUID = 0;

    public XpathFilterException(String message) {
        super(message);
    }
}
