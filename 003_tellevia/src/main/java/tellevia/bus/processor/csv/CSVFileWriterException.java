/*
 * A ProcessorException subtype with just a message; code catching ProcessorException from
 * Processor.process receives it too, while specific handlers can still single it out.
 */
package tellevia.bus.processor.csv;

import tellevia.bus.processor.ProcessorException;

/**
 * The exception of CSVFileWriter.
 */
public class CSVFileWriterException extends ProcessorException {

    private static final long serialVersionUID = 0;

    public CSVFileWriterException(String message) {
        super(message);
    }
}
