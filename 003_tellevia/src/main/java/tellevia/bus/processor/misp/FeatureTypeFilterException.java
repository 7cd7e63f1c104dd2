/*
 * A checked ProcessorException subtype whose only state is the message text; it can be caught on
 * its own or as ProcessorException.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.processor.ProcessorException;

/**
 * The exception of FeatureTypeFilter.
 */
public class FeatureTypeFilterException extends ProcessorException {

    private static final long serialVersionUID = 0;

    public FeatureTypeFilterException(String message) {
        super(message);
    }
}
