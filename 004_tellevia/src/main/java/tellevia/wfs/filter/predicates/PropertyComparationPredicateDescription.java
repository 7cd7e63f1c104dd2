/*
 * Translates the five simple comparison filters into text made of the short XPath, the operator
 * and the quoted value. The constructor looks up the operator, then parsePropertyComparation
 * checks the PropertyName and Literal children and converts the path through
 * PropertyPathConverter. convertValueToSQL then picks the value's SQL type from the type
 * definition and reformats time values, and the value is escaped last. The result is stored once
 * and returned by getSQLExpression.
 */
package tellevia.wfs.filter.predicates;

import tellevia.sql.SQLDataType;
import tellevia.sql.SQLTimeFormatConverter;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.util.ISO8601DateFormat;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.wfs.filter.PropertyPathConverter;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.text.ParsePosition;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * simple property comparison predicates (PropertyIsEqualTo, PropertyIsLessThan, PropertyIsGreaterThan,
 * PropertyIsLessThanOrEqualTo and PropertyIsGreaterThanOrEqualTo).<br/>
 */
public class PropertyComparationPredicateDescription extends PredicateDescription {
    
    private String sqlOperator   = null;
    private String sqlExpression = null;
    
    /**
     * Static table shared by all instances and filled at class load; the operator strings are
     * inserted verbatim between path and value.
     */
    private static Map<String, String> operatorMap = new HashMap<String, String>();
    static { 
        operatorMap.put("PropertyIsEqualTo"             , "=");
        operatorMap.put("PropertyIsLessThan"            , "<");
        operatorMap.put("PropertyIsGreaterThan"         , ">");
        operatorMap.put("PropertyIsLessThanOrEqualTo"   , "<=");
        operatorMap.put("PropertyIsGreaterThanOrEqualTo", ">=");
    };
    
    public static boolean isAcceptablePredicate (String localName) {
        return operatorMap.containsKey(localName);
    }
    
    public PropertyComparationPredicateDescription (Element comparePredicateElement, TypeDefinition type, StrageManager strage) throws XMLParseErrorException {
        super(strage, type);
        
        // A name outside the table, reachable only when the constructor is called without the
        // isAcceptablePredicate check, ends in an exception before any child is read.
        this.sqlOperator = operatorMap.get(comparePredicateElement.getLocalName());
        if (this.sqlOperator == null) {
            throw new XMLParseErrorException("cannot handle filter \"" + comparePredicateElement.getLocalName() + "\"");
        }
        
        this.sqlExpression = this.parsePropertyComparation(comparePredicateElement);
    }
    
    
    /**
     * For subclasses that build their expression from the helpers below.
     */
    protected PropertyComparationPredicateDescription (TypeDefinition type, StrageManager strage) {
        // This constructor sets neither the operator nor the expression, so getSQLExpression here
        // returns null unless a subclass overrides it.
        super(strage, type);
    }
    
    @Override
    public String getSQLExpression() {
        return this.sqlExpression;
    }
    
    /**
     * The result is the short XPath, the operator and the escaped value in double quotes, with no
     * spaces. For example, PropertyIsLessThan on a path converting to "12$34" with literal 5 gives
     * 12$34<"5". The value is always quoted as a string, even when it is numeric.
     */
    private String parsePropertyComparation (Element comp) throws XMLParseErrorException {
        List<Element> childElements = ElementUtil.getChildElements(comp);
        
        if (childElements.size() != 2) {
            throw new XMLParseErrorException("filter \"" + comp.getLocalName() + "\"" + " has invalid number of child elements," + " expected was 2");
        }
        
        // Order matters: PropertyName must come first and Literal second, each in the misp
        // namespace; swapping them fails the first check.
        Element propertyNameElement = childElements.get(0);
        Element literalElement      = childElements.get(1);
        
        if (!propertyNameElement.getLocalName().equals("PropertyName")
                || !"http://www.infosharp.org/misp".equals(propertyNameElement.getNamespaceURI())) {
            throw new XMLParseErrorException(
                    "unexpected \"" + propertyNameElement.getLocalName() + "\""
                    + " in namespace " + propertyNameElement.getNamespaceURI() + ","
                    + " expected was \"PropertyName\""
                    + " in namespace " + "http://www.infosharp.org/misp"
                    );
        }
        
        if (!literalElement.getLocalName().equals("Literal")
                || !"http://www.infosharp.org/misp".equals(literalElement.getNamespaceURI())) {
            throw new XMLParseErrorException(
                    "unexpected \"" + literalElement.getLocalName() + "\""
                    + " in namespace " + literalElement.getNamespaceURI() + ","
                    + " expected was \"Literal\""
                    + " in namespace " + "http://www.infosharp.org/misp"
                    );
        }
        
        // comparator constraint follows.
        String shortXPath = PropertyPathConverter.convertPropertyElementToShortXPath(propertyNameElement, super.getStrage());
        // The literal's text goes to convertValueToSQL together with the short XPath, which that
        // method uses as the column name for the type lookup.
        String literalString = ElementUtil.getChildNodesWholeText(literalElement);
        
        String sqlValueString = this.convertValueToSQL(shortXPath, literalString);
        
        return shortXPath + this.sqlOperator + "\"" + escapeSQLStringLiteral(sqlValueString) + "\"";
    }
    
    /**
     * Puts a backslash before backslash, both quote kinds, NUL, newline, carriage return and the
     * Ctrl-Z character, writing the control characters as \0, \n, \r and \Z; all other characters
     * are copied. For example a"b\c becomes a\"b\\c. Null input returns null.
     */
    static String escapeSQLStringLiteral (String value) {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length; the builder grows when escapes lengthen the
        // text.
        StringBuilder buf = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': buf.append("\\\\"); break;
            case '"':  buf.append("\\\""); break;
            case '\'': buf.append("\\'");  break;
            case '\0': buf.append("\\0");  break;
            case '\n': buf.append("\\n");  break;
            case '\r': buf.append("\\r");  break;
            case '\u001A': buf.append("\\Z"); break;
            default:   buf.append(c);
            }
        }
        return buf.toString();
    }
    
    String convertValueToSQL (String columnName, String value) throws XMLParseErrorException {
        // A type with a single SQL data type uses it for every path, without looking at the column
        // name.
        SQLDataType sqlType = super.getTypeDefinition().getSingleSQLDataType();
        
        if (sqlType == null) {
            List<TableColumnDefinition> columns;
            try {
                columns = super.getTypeDefinition().getCompositeSQLDataType(super.getStrage(), null);
            } catch (TypeException e) {
                throw new XMLParseErrorException("type definition error", e);
            }
            // For composite types the first column whose name equals the short XPath exactly
            // decides the type; if none matches, sqlType stays null and the property is reported
            // as not found.
            for (TableColumnDefinition c : columns) {
                if (c.getColumnName().equals(columnName)) {
                    sqlType = c.getSQLDataType();
                    break;
                }
            }
        }
        
        if (sqlType == null) {
            throw new XMLParseErrorException("property not found");
        }
        
        // Time-family values must parse with ISO8601DateFormat from position 0 and are then
        // rewritten by SQLTimeFormatConverter; any other type returns the literal unchanged, so
        // numeric values are not checked here.
        if (sqlType.isTimeFamilyType()) {
            ISO8601DateFormat dateParser = new ISO8601DateFormat();
            Date date = dateParser.parse(value, new ParsePosition(0));
            if (date == null) {
                throw new XMLParseErrorException("\"" + value + "\" is not a valid dateTime value");
            }
            
            String dateString = SQLTimeFormatConverter.convertDateToString(date);
            return dateString;
        } else {
            return value;
        }
    }

}
