/*
 * Static helpers over W3C DOM elements that walk an element's direct child nodes to test for,
 * collect or demand element children, or dump them for debugging. They also move namespace prefix
 * declarations between a PrefixMap and xmlns attributes, in both directions. No state is kept, and
 * the private constructor keeps the class from being instantiated.
 */
package tellevia.xml.util;

import tellevia.xml.UniversalName;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ElementUtil {
    
    private ElementUtil() {
    }
    
    //=======================================================================================
    // NodeList周り
    //=======================================================================================
    public static boolean hasExtraChildElements(Element element, int beginChildIndex) {
        // beginChildIndex counts every child node, text and comments included, not only elements.
        // For children [text, elem, text], an index of 1 gives true and 2 gives false. An index at
        // or past the list length returns false.
        NodeList childNodes = element.getChildNodes();
        for (int i = beginChildIndex; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            if (n instanceof Element) {
                return true;
            }
        }
        return false;
    }
    
    public static String getChildNodesWholeText(Element element) {
        // getTextContent joins the text of all descendants, not only direct text children, so
        // <a>x<b>y</b></a> gives "xy".
        return element.getTextContent();
    }
    
    /**
     * Keeps only the direct children that are elements, in document order, and skips text,
     * comments and deeper descendants. An element with no element children yields an empty list,
     * not null.
     */
    public static List<Element> getChildElements(Element element) {
        List<Element> ret = new ArrayList<Element>();
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            if (n instanceof Element) {
                ret.add((Element)n);
            }
        }
        return ret;
    }
    
    /**
     * Uses the same walk as the one-argument overload but keeps only children whose namespace and
     * local name equal name, in document order.
     */
    public static List<Element> getChildElements(Element element, UniversalName name) {
        List<Element> ret = new ArrayList<Element>();
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            // UniversalName reads an element without a namespace as the empty namespace.
            if (n instanceof Element && new UniversalName((Element)n).equals(name)) {
                ret.add((Element)n);
            }
        }
        return ret;
    }

    /**
     * Returns the one element child and ignores text and other non-element nodes, so whitespace
     * between tags does not count. Zero element children, or a second one found during the walk,
     * raise XMLParseErrorException.
     */
    public static Element getSingleChildElement(Element element)
            throws XMLParseErrorException {
        NodeList childNodes = element.getChildNodes();
        Element ret = null;
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            if (n instanceof Element) {
                if (ret == null) {
                    ret = (Element)n;
                } else {
                    throw new XMLParseErrorException(
                        "too many childs of element " +
                        element.getLocalName() + 
                        " in namespace " +
                        element.getNamespaceURI() +
                        " found");
                }
            }
        }
        if (ret == null) {
            throw new XMLParseErrorException("empty child element of element \"" +
                element.getLocalName() +
                "\" in namespace \"" +
                element.getNamespaceURI() +
                "\"");
        }
        return ret;
    }

    /**
     * Writes one line per direct child, labelled with its index in the full child list. Elements
     * print as {namespace}localName, text nodes print with their whole text, and any other node
     * kind prints as ???.
     */
    public static void debugPrint(Element element, OutputStream out) {
        NodeList childNodes = element.getChildNodes();
        PrintWriter w = new PrintWriter(out);
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            w.print(i + ": ");
            if (n instanceof Element) {
                Element e = (Element)n;
                w.println("Element {" + e.getNamespaceURI() + "}" + e.getLocalName());
            } else if (n instanceof Text) {
                // getWholeText joins logically adjacent text nodes, so two neighbouring text
                // children each print the combined text.
                w.println("Text [" + ((Text)n).getWholeText() + "]");
            } else {
                w.println("???");
            }
        }
        // The writer is flushed but not closed, so out stays open for the caller; a failure to
        // flush out is printed rather than thrown.
        w.flush();
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static void addPrefixMappingToElement(Element element, PrefixMap prefixMap) {
        for (Map.Entry<String, String> e : prefixMap.entrySet()) {
            String qName;
            // An empty prefix key becomes the default declaration xmlns, and any other key p
            // becomes xmlns:p, with the namespace URI as the value.
            if (e.getKey().length() == 0) {
                qName = "xmlns";
            } else {
                qName = "xmlns:" + e.getKey();
            }
            // DOM accepts an xmlns or xmlns:p attribute only in the XMLNS namespace.
            element.setAttributeNS(
                "http://www.w3.org/2000/xmlns/",
                qName,
                e.getValue());
        }
    }

    public static void addPrefixMappingToPrefixMap(PrefixMap prefixMap, Node node) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            // node kinds without attributes (e.g. text nodes)
            return;
        }
        // An xmlns:p attribute maps p to its value, and a bare xmlns attribute maps the empty
        // prefix; all other attributes are ignored.
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr)attributes.item(i);
            String pref = attr.getPrefix();
            if (pref != null && pref.equals("xmlns")) {
                prefixMap.put(attr.getLocalName(), attr.getValue());
            } else if (pref == null && attr.getLocalName().equals("xmlns")) {
                prefixMap.put("", attr.getValue());
            }
        }
        // The node's own prefix and namespace are put after the attributes. An unprefixed node has
        // a null getPrefix, so the key is null rather than the empty string, and a node without a
        // namespace adds nothing.
        String namespaceURI = node.getNamespaceURI();
        if (namespaceURI != null) {
            prefixMap.put(node.getPrefix(), namespaceURI);
        }
    }

}
