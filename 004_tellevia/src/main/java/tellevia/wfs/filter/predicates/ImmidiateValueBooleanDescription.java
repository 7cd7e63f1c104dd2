/*
 * Maps the True and False filter elements to the SQL keywords TRUE and FALSE; no children or
 * property paths are read, and the type and storage manager are only passed to the base class.
 */
package tellevia.wfs.filter.predicates;

import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.util.XMLParseErrorException;

import org.w3c.dom.Element;

public class ImmidiateValueBooleanDescription extends PredicateDescription {

    private String sqlExpression = null;
    
    public static boolean isAcceptablePredicate (String localName) {
        return (localName.equals("True") || localName.equals("False"));
    }
    
    /**
     * Names other than True and False end in the exception, which matters for callers that skip
     * isAcceptablePredicate.
     */
    public ImmidiateValueBooleanDescription (Element element, TypeDefinition type, StrageManager strage) throws XMLParseErrorException {
        super(strage, type);
        if (element.getLocalName().equals("True")) {
            this.sqlExpression = "TRUE";
        } else if (element.getLocalName().equals("False")) {
            this.sqlExpression = "FALSE";
        } else {
            throw new XMLParseErrorException("cannot handle filter \"" + element.getLocalName() + "\"");
        }
    }

    
    
    
    @Override
    public String getSQLExpression() {
        return this.sqlExpression;
    }

}
