package tellevia.xml;

import org.w3c.dom.Element;

/**
 * A namespace URI and a local name. A null namespace, as DOM gives for no namespace, is stored as
 * "", as SAX gives it, so both compare equal. Equality holds across subclasses.
 */
public class UniversalName {
    private String namespace;
    private String localName;

    public UniversalName(String namespace, String localName) {
        this.namespace = (namespace == null) ? "" : namespace;
        this.localName = localName;
    }

    public UniversalName(Element element) {
        this(element.getNamespaceURI(), element.getLocalName());
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UniversalName)) {
            return false;
        }
        UniversalName n = (UniversalName)o;
        return namespace.equals(n.namespace) && localName.equals(n.localName);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + localName.hashCode();
    }

    /**
     * For example "{http://example.org/ns}road".
     */
    @Override
    public String toString() {
        return "{" + namespace + "}" + localName;
    }
}
