/*
 * Validates string values against length and enumeration facets and maps them to a text column;
 * the facets are filled by the setters and read only by parseValue, which returns the value
 * unchanged when it passes.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.strage_manager.type_definition.AbstractSingleTypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;

import java.util.ArrayList;
import java.util.List;

/**
 * xsd:string, with the facets minLength, maxLength and enumeration.
 */
public class StringTypeDefinition extends AbstractSingleTypeDefinition {

    /**
     * -1 means the facet is unset; any value of 0 or more is enforced.
     */
    private long minLength = -1;
    private long maxLength = -1;
    private List<String> enumerations = new ArrayList<String>();

    @Override
    public SQLDataType getSingleSQLDataType() {
        return new SQLDataType("text", String.class);
    }

    /**
     * The enumeration list is copied entry by entry, so values added to the copy do not reach this
     * definition.
     */
    public StringTypeDefinition deepCopy() {
        StringTypeDefinition ret = new StringTypeDefinition();
        ret.minLength = minLength;
        ret.maxLength = maxLength;
        ret.enumerations.addAll(enumerations);
        return ret;
    }

    public void setMinLength(long minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(long maxLength) {
        this.maxLength = maxLength;
    }

    public void addEnumeration(String value) {
        enumerations.add(value);
    }

    @Override
    public String parseValue(String value) throws TypeException {
        // Counts code points, so a character outside the Basic Multilingual Plane counts as 1, not
        // 2.
        long length = value.codePointCount(0, value.length());
        if (minLength >= 0 && length < minLength) {
            throw new TypeException("\"" + value + "\" is shorter than minLength " + minLength);
        }
        if (maxLength >= 0 && length > maxLength) {
            throw new TypeException("\"" + value + "\" is longer than maxLength " + maxLength);
        }
        // An empty list allows any value.
        if (!enumerations.isEmpty() && !enumerations.contains(value)) {
            throw new TypeException("\"" + value + "\" is not one of " + enumerations);
        }
        return value;
    }
}
