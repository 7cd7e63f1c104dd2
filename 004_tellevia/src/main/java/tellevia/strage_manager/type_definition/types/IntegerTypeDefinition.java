/*
 * Checks an optionally signed run of decimal digits and stores the trimmed text in a bigint
 * column.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.strage_manager.type_definition.AbstractSingleTypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.xml.util.WhitespaceProceccer;

public class IntegerTypeDefinition extends AbstractSingleTypeDefinition {

    @Override
    public SQLDataType getSingleSQLDataType() {
        return new SQLDataType("bigint", Long.class);
    }

    @Override
    public String parseValue(String value) throws TypeException {
        String v = WhitespaceProceccer.cutoffEdgeWhitespaces(value);
        // Only the form is checked. For example, " +007 " passes and is stored as "+007", while
        // "1.0" or "1e3" fails.
        if (!v.matches("[+-]?[0-9]+")) {
            throw new TypeException("\"" + value + "\" is not a valid integer value");
        }
        return v;
    }
}
