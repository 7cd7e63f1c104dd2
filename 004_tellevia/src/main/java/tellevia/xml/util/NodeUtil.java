package tellevia.xml.util;

import org.w3c.dom.Node;

public class NodeUtil {

    private NodeUtil() {
    }

    /**
     * The namespace bound to prefix where node stands, or null when it is unbound. A null or empty
     * prefix asks for the default namespace.
     */
    public static String lookupNamespaceURI(Node node, String prefix) {
        if (prefix != null && prefix.length() == 0) {
            prefix = null;
        }
        return node.lookupNamespaceURI(prefix);
    }
}
