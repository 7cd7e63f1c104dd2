package tellevia.xml;

/**
 * The namespace URI and local name of a tag as SAX reports them.
 */
public class XMLTag extends UniversalName {

    public XMLTag(String uri, String localName) {
        super(uri, localName);
    }

    public String getURI() {
        return getNamespace();
    }
}
