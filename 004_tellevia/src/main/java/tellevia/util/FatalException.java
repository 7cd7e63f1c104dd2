/*
 * A checked exception carrying both a message and its cause.
 */
package tellevia.util;

public class FatalException extends Exception {
    private static final long serialVersionUID = 0;

    public FatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
