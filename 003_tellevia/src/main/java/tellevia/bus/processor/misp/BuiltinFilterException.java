/*
 * A ProcessorException subtype carrying only a message; callers of Processor.process can catch it
 * specifically or as a ProcessorException.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * The exception of BuiltinFilter.
 */
public class BuiltinFilterException extends ProcessorException {

    private static final long serialVersionUID = 0;

    public BuiltinFilterException(String message) {
        super(message);
    }
}
