/*
 * Translates And, Or and Not into SQL by wrapping each child's expression in parentheses and
 * joining them with the operator. Each child goes through IntegratedPredicateDescription, so
 * children can be any supported predicate, including further logical ones.
 */
package tellevia.wfs.filter.predicates;

import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.List;

import org.w3c.dom.Element;

public class LogicalPredicateDescription extends PredicateDescription {

    private String sqlExpression = null;
    
    public static boolean isAcceptablePredicate (String localName) {
        return (localName.equals("And") || localName.equals("Or") || localName.equals("Not"));
    }
    
    public LogicalPredicateDescription (Element element, TypeDefinition type, StrageManager strage) throws XMLParseErrorException {
        super(strage, type);
        this.sqlExpression = createSQLExpression(element);
    }

    
    
    
    @Override
    public String getSQLExpression() {
        return this.sqlExpression;
    }
    
    public String createSQLExpression (Element element) throws XMLParseErrorException {
        String operatorName = element.getLocalName();
        if (operatorName.equals("And")) {
            return this.parseMultipleArgumentsOperation(element, "AND");
        } else if (operatorName.equals("Or")) {
            return this.parseMultipleArgumentsOperation(element, "OR");
        } else if (operatorName.equals("Not")) {
            return this.parseUnaryOperation(element, "NOT");
        } else {
            throw new XMLParseErrorException("cannot handle filter \"" + operatorName + "\"");
        }
    }
    
    
    /**
     * The child comes from getSingleChildElement, whose exception is rethrown with message and
     * cause kept. Not over True yields NOT (TRUE).
     */
    public String parseUnaryOperation (Element element, String operationString) throws XMLParseErrorException {
        Element subPredicate;
        try {
            subPredicate = ElementUtil.getSingleChildElement(element);
        } catch (XMLParseErrorException e) {
            throw new XMLParseErrorException(e.getMessage(), e);
        }
        return operationString + " ("
                + (new IntegratedPredicateDescription(subPredicate, super.getTypeDefinition(), super.getStrage())).getSQLExpression()
                + ")";
    }
    
    public String parseMultipleArgumentsOperation (Element element, String operationString) throws XMLParseErrorException {
        List<Element> childElements = ElementUtil.getChildElements(element);
        // And or Or with fewer than two children is rejected, so a single-operand And is not
        // reduced to its operand.
        if (childElements.size() < 2) {
            throw new XMLParseErrorException("too few arguments of element \"" + element.getLocalName() + "\"");
        }
        
        StringBuilder buf = new StringBuilder("(");
        boolean firstChild = true;
        for (Element c : childElements) {
            if (!firstChild) {
                // The separator is added before every child but the first, so And over True, False
                // and True gives (TRUE) AND (FALSE) AND (TRUE).
                buf.append (") " + operationString + " (");
            }
            // The catch rethrows the same exception, so a failing child aborts the whole
            // expression and nothing partial is returned.
            try {
            buf.append((new IntegratedPredicateDescription(c, super.getTypeDefinition(), super.getStrage())).getSQLExpression());
            firstChild = false;
            } catch (XMLParseErrorException e) {
                throw e;
            }
        }
        buf.append(")");
        
        return buf.toString();
    }

}
