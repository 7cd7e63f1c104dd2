/*
 * Checked exception for geometry errors; it carries a message and, optionally, the cause.
 */
package tellevia.geometry;

public class GeometryException extends Exception {
    private static final long serialVersionUID = 0;

    public GeometryException(String message) {
        super(message);
    }

    public GeometryException(String message, Throwable cause) {
        super(message, cause);
    }
}
