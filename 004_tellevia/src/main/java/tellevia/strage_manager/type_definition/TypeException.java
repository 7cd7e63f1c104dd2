/*
 * Checked error raised by type checking and by column and XML conversion. The cause-only
 * constructor reuses the cause's message as its own.
 */
package tellevia.strage_manager.type_definition;

public class TypeException extends Exception {
    private static final long serialVersionUID = 0;

    public TypeException(String message) {
        super(message);
    }

    public TypeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public TypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
