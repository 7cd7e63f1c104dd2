/*
 * A ProcessorException subtype that carries only a message, so any catch of ProcessorException,
 * which Processor.process declares, also catches it.
 */
package tellevia.bus.processor.csv;

import tellevia.bus.processor.ProcessorException;

/**
 * The exception of CSVFileReader.
 */
public class CSVFileReaderException extends ProcessorException {

    private static final long serialVersionUID = 0;

    public CSVFileReaderException(String message) {
        super(message);
    }
}
