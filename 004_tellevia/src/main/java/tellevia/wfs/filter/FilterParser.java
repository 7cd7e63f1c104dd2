/*
 * Validates the root Filter element of a query and turns its single child into a predicate
 * description whose SQL text callers read. Only names accepted by IntegratedPredicateDescription
 * produce a result. Every other path ends in an XMLParseErrorException, with separate messages for
 * names that are known but not handled and for unknown names. The class holds no state and cannot
 * be instantiated.
 */
package tellevia.wfs.filter;

import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.wfs.filter.predicates.IntegratedPredicateDescription;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;
import tellevia.xml.util.XMLParseErrorException;

import java.util.List;

import org.w3c.dom.Element;

public class FilterParser {
    
    private FilterParser () {
        // static utility class, not instantiable
    }

    /**
     * Checks run in order: local name of the root, child count, child namespace, then the
     * predicate name, so a document breaking several rules reports only the first. Only the root's
     * local name is compared here, not its namespace.
     */
    public static PredicateDescription parseFilter (Element filterElement, TypeDefinition type, StrageManager strage, PrefixMap prefixMap) throws XMLParseErrorException {
        if (!filterElement.getLocalName().equals("Filter")) {
            throw new XMLParseErrorException("Filter tag expected, found " + filterElement.getLocalName() + " in namespace " + filterElement.getNamespaceURI() + ".");
        }
        
        List<Element> filterContentElements = ElementUtil.getChildElements(filterElement);
        if (filterContentElements.size() == 0) {
            throw new XMLParseErrorException("Filter tag doesn't have child element, filter specification not found");
        }
        if (filterContentElements.size() >= 2) {
            throw new XMLParseErrorException("too many filter specification, Filter tag must only have one child element");
        }
        
        Element filter = filterContentElements.get(0);
        // A child with no namespace has a null URI, which the equals call on the constant string
        // treats as a mismatch instead of failing.
        if (!"http://www.infosharp.org/misp".equals(filter.getNamespaceURI())) {
            throw new XMLParseErrorException("filter \"" + filter.getLocalName() + "\"" + " does not in namespace " + "http://www.infosharp.org/misp");
        }
        
        // The integrated check comes first, so any name it accepts is built there even if the same
        // name also appears in one of the later branches.
        if (IntegratedPredicateDescription.isAcceptablePredicate(filter.getLocalName())) {
            try {
                return new IntegratedPredicateDescription(filter, type, strage);
            } catch (XMLParseErrorException e) {
                // The new exception carries only the message of the caught one.
                throw new XMLParseErrorException(e.getMessage());
            }
        } else if (filter.getLocalName().equals("PropertyIsBetween")
                || filter.getLocalName().equals("PropertyIsLike")
                || filter.getLocalName().equals("PropertyIsNull")
                ) {
            throw new XMLParseErrorException("sorry, filter \"" + filter.getLocalName() + "\"" + " has not implemented yet");
        } else if (
                filter.getLocalName().equals("DWithin")
                || filter.getLocalName().equals("Beyond")
                ) {
            throw new XMLParseErrorException("sorry, filter \"" + filter.getLocalName() + "\"" + " has not supported yet");
        }
        
        throw new XMLParseErrorException("cannot handle filter \"" + filter.getLocalName() + "\"");
    }

}
