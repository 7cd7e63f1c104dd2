/*
 * Checked exception for malformed element structure, raised when an element lacks exactly one
 * element child, with message and cause constructors.
 */
package tellevia.xml.util;

public class XMLParseErrorException extends Exception {
    private static final long serialVersionUID = 0L;

    public XMLParseErrorException(String message) {
        super(message);
    }

    public XMLParseErrorException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public XMLParseErrorException(Throwable throwable) {
        super(throwable);
    }

}
