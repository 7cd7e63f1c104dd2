/*
 * Creates empty DOM documents from the default JAXP factory, namespace-aware so that elements
 * built in them carry namespace URIs and local names.
 */
package tellevia.xml.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class DOMDocumentFactory {

    private DOMDocumentFactory() {
    }

    /**
     * A new empty, namespace-aware document.
     */
    public static Document create() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().newDocument();
    }
}
