/*
 * Checks boolean text for a single column. After edge whitespace is trimmed, only the exact forms
 * true, false, 0 and 1 pass and are returned trimmed; anything else throws TypeException.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.strage_manager.type_definition.AbstractSingleTypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.xml.util.WhitespaceProceccer;

public class BooleanTypeDefinition extends AbstractSingleTypeDefinition {

    @Override
    public SQLDataType getSingleSQLDataType() {
	return new SQLDataType("boolean", Boolean.class);
    }

    @Override
    public String parseValue(String value) throws TypeException {

	String v = WhitespaceProceccer.cutoffEdgeWhitespaces(value);	

	if (v.equals("true") ||
	    v.equals("false") ||
	    v.equals("0") ||
	    v.equals("1")) {
	    return v;
	}

	// Other casings get their own message; for example " TRUE " trims to TRUE and is rejected with
	// a hint to use lowercase.
	if (v.equalsIgnoreCase("TRUE") ||
	    v.equalsIgnoreCase("FALSE")) {
	    throw new TypeException
		("\"" + v + "\" is not a valid boolean value," +
		 " use lowercase word" + " \"true\" or \"false\"");
	}

	throw new TypeException
	    ("\"" + v + "\" is not a valid boolean value");
    }
}
