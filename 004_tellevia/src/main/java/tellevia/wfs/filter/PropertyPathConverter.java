/*
 * Resolves each prefixed step of a property path against the namespaces seen from a DOM node,
 * looks each resolved name up in the storage manager and joins the returned IDs. A bad QName, an
 * unbound prefix, an unknown name or a storage error all surface as XMLParseErrorException, so the
 * predicate classes need to handle only that one exception type.
 */
package tellevia.wfs.filter;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.xml.QName;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.NodeUtil;
import tellevia.xml.util.XMLParseErrorException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts a property path of slash-separated QNames into the short XPath form built from storage
 * IDs, joined as column names are, e.g. "a:road/a:width" becomes "<id of road>$<id of width>".
 */
public class PropertyPathConverter {
    private PropertyPathConverter () {
        // static utility class, not instantiable
    }
    
    /**
     * The path is the concatenated text of the element's children, and the element itself is the
     * node used to resolve the prefixes.
     */
    public static String convertPropertyElementToShortXPath (Element element, StrageManager strage) throws XMLParseErrorException {
        String propertyNameString = ElementUtil.getChildNodesWholeText(element);
        return convertPropertyPathToShortXPath(propertyNameString, element, strage);
    }
    
    public static String convertPropertyPathToShortXPath (String propertyPathString, Node node, StrageManager strage) throws XMLParseErrorException {
        // After trimming, a path made only of slashes splits into no parts and hits the error
        // below; an empty path yields one empty part, and a leading slash yields an empty first
        // part, both passed on to conversion.
        String[] propertyPathList = propertyPathString.trim().split("/");
        if (propertyPathList.length == 0) {
            throw new XMLParseErrorException("empty property path \"" + propertyPathString + "\"");
        } else {
            StringBuilder buf = new StringBuilder();
            for (String p : propertyPathList) {
                String id = PropertyPathConverter.convertPropertyToID(p, node, strage);
                // The separator goes only between IDs, so a one-step path returns just its ID.
                if (buf.length() != 0) {
                    buf.append(StrageManager.SHORT_XPATH_SEPARATOR);
                }
                buf.append(id);
            }
            
            return buf.toString();
        }
    }
    
    private static String convertPropertyToID (String propertyNameString, Node node, StrageManager strage) throws XMLParseErrorException {
        UniversalName propertyName = null;
        try {
            propertyName = convertQNameStringToUniversalName(propertyNameString, node);
        } catch (XMLParseErrorException e) {
            throw e;
        }
        
        try {
            String propertyID = strage.getUniversalNameID(propertyName);
            // A null ID means the storage manager has no entry for the name; storage exceptions
            // are wrapped with their cause kept.
            if (propertyID == null) {
                throw new XMLParseErrorException("property \"" + propertyNameString + "\"" + " not found");
            }
            return propertyID;
        } catch (StrageException e) {
            throw new XMLParseErrorException(e.getMessage(), e);
        }
    }
    
    protected static UniversalName convertQNameStringToUniversalName (String qNameString, Node node) throws XMLParseErrorException {
        QName qName = new QName(qNameString);
        if (!qName.isValid()) {
            throw new XMLParseErrorException("invalid QName [" + qNameString + "]");
        }
        
        // The prefix is resolved relative to the given node; a null result means no binding was
        // found and is reported with the printable form of the prefix.
        String ns = NodeUtil.lookupNamespaceURI(node, qName.getPrefix());
        if (ns == null) {
            throw new XMLParseErrorException("unbounded prefix [" + qName.getPrefixForPrint() + "]" + " of QName [" + qNameString + "]");
        }
        
        return new UniversalName(ns, qName.getLocalName());
    }

}
