/*
 * Validates a PropertyIsBetween filter element and builds its SQL text once, in the constructor;
 * getSQLExpression only returns it. The property name is turned into a short path through
 * PropertyPathConverter, and each boundary value is converted for that property, escaped and
 * double-quoted.
 */
package tellevia.wfs.filter.predicates;

import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.wfs.filter.PropertyPathConverter;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.List;

import org.w3c.dom.Element;

/**
 * PropertyIsBetween with PropertyName, LowerBoundary and UpperBoundary children (each boundary
 * holding a Literal), written like the simple comparisons: the short XPath and BETWEEN with the
 * two quoted values, e.g. 12$34 BETWEEN "1" AND "5".
 */
public class PropertyIsBetweenPredicateDescripter extends PropertyComparationPredicateDescription {

    /**
     * Null until the constructor completes; a rejected element throws before it is set.
     */
    private String sqlExpression = null;

    public static boolean isAcceptablePredicate (String localName) {
        return localName.equals("PropertyIsBetween");
    }

    public PropertyIsBetweenPredicateDescripter (Element element, TypeDefinition type, StrageManager strage) throws XMLParseErrorException {
        super(type, strage);

        List<Element> childElements = ElementUtil.getChildElements(element);
        // Exactly three child elements in this order, each in the misp namespace; swapped
        // boundaries or an extra child are rejected.
        if (childElements.size() != 3
                || !isMispElement(childElements.get(0), "PropertyName")
                || !isMispElement(childElements.get(1), "LowerBoundary")
                || !isMispElement(childElements.get(2), "UpperBoundary")) {
            throw new XMLParseErrorException("filter \"" + element.getLocalName() + "\""
                    + " must have PropertyName, LowerBoundary and UpperBoundary"
                    + " in namespace " + "http://www.infosharp.org/misp");
        }
        String shortXPath = PropertyPathConverter.convertPropertyElementToShortXPath(childElements.get(0), this.getStrage());
        this.sqlExpression = shortXPath + " BETWEEN "
                + this.convertBoundaryToSQL(shortXPath, childElements.get(1))
                + " AND "
                + this.convertBoundaryToSQL(shortXPath, childElements.get(2));
    }

    @Override
    public String getSQLExpression() {
        return this.sqlExpression;
    }

    private static boolean isMispElement (Element e, String localName) {
        // Comparing from the constant side keeps a null namespace URI from throwing; such an
        // element is simply not matched.
        return e.getLocalName().equals(localName) && "http://www.infosharp.org/misp".equals(e.getNamespaceURI());
    }

    private String convertBoundaryToSQL (String shortXPath, Element boundary) throws XMLParseErrorException {
        // The boundary's single child element, the Literal, gives its whole text as the value.
        String value = ElementUtil.getChildNodesWholeText(ElementUtil.getSingleChildElement(boundary));
        // Converted for the property's type first, then escaped, then quoted, so the quotes added
        // here are never escaped.
        return "\"" + escapeSQLStringLiteral(this.convertValueToSQL(shortXPath, value)) + "\"";
    }
}
