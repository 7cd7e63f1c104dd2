/*
 * Builds a DOM tree from the SAX events that the base handler passes to its x-hooks. currentNode
 * marks the element being filled: each start element appends a new element under it and moves
 * down, and each end element moves back up to the parent. Prefix mappings reported before an
 * element are held in temporalPrefixHolder and written onto that element as declarations. The root
 * element also gets every mapping the base handler holds at that moment.
 */
package tellevia.xml.handler;

import tellevia.xml.util.DOMDocumentFactory;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;

import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSAXDOMCreateHandler extends XSAXDefaultHandler {

    private Document document = null;
    private Node currentNode = null;
    /**
     * Holds the mappings reported since the last start element; it is swapped for an empty map
     * once they are attached.
     */
    private PrefixMap temporalPrefixHolder = new PrefixMap();

    public XSAXDOMCreateHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler) {
        this(out, parser, isTopLevelHandler, (Document) null);
    }

    /**
     * When a Document is passed in, the tree is built into it; when null, xStartDocument creates
     * one.
     */
    public XSAXDOMCreateHandler(OutputStream out, XMLReader parser,
            boolean isTopLevelHandler, Document document) {

        super(out, parser, isTopLevelHandler);
        this.document = document;
    }

    public Document getDOMDocument() {
        return document;
    }

    @Override
    protected void xStartDocument() throws SAXException {
        if (document == null) {
            try {
                document = DOMDocumentFactory.create();
            }
            catch (ParserConfigurationException e) {
                throw new SAXException(e);
            }
        }
    }

    @Override
    protected void xStartElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {

        Element e = document.createElementNS(uri, qName);

        for (int i = 0; i < attrs.getLength(); ++i) {
            e.setAttributeNS(attrs.getURI(i), attrs.getQName(i), attrs.getValue(i));
        }

        // currentNode is null only before the first element, so the root goes onto the document
        // and takes the inherited prefix map, which includes mappings replayed by a delegating
        // parent before startElement.
        if (currentNode == null) {
            ElementUtil.addPrefixMappingToElement(e, super.getPrefixMap());
            document.appendChild(e);
        }
        else {
            currentNode.appendChild(e);
        }

        ElementUtil.addPrefixMappingToElement(e, temporalPrefixHolder);
        temporalPrefixHolder = new PrefixMap();

        currentNode = e;
    }

    @Override
    protected void xEndElement(String uri, String localName, String qName) throws SAXException {

        // When the root closes, its parent is the Document node, so currentNode becomes the
        // document rather than null.
        final Node parentNode = currentNode.getParentNode();
        currentNode = parentNode;
    }

    @Override
    protected void xCharacters(char[] str, int offset, int length) throws SAXException {

        final Text text = document.createTextNode(new String(str, offset, length));
        assert(currentNode != null);
        currentNode.appendChild(text);
    }

    @Override
    protected void xIgnorableWhitespace(char[] str, int offset, int length) {

        final Text text = document.createTextNode(new String(str, offset, length));
        // Whitespace reported before the root element has no node to hold it and is dropped.
        if (currentNode != null) {
            currentNode.appendChild(text);
        }
    }

    @Override
    protected void xStartPrefixMapping(String prefix, String uri) throws SAXException {

        // temporary map setting
        temporalPrefixHolder.put(prefix, uri);
    }
}
