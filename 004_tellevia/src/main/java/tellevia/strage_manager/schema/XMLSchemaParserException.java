/*
 * Checked exception for schema input that cannot be parsed or that breaks the structural rules
 * enforced during registration.
 */
package tellevia.strage_manager.schema;

public class XMLSchemaParserException extends Exception {

	private static final long serialVersionUID = 0;

	public XMLSchemaParserException(String msg) {
		super(msg);
	}

	public XMLSchemaParserException(Throwable cause) {
		super(cause);
	}

	public XMLSchemaParserException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
