package tellevia.xml.util;

import org.xml.sax.SAXException;

/**
 * Thrown from a SAX callback when the root element has ended, to stop the parser there.
 */
public class EndOfDocumentException extends SAXException {
    private static final long serialVersionUID = 0;

    public EndOfDocumentException() {
        super("end of document");
    }
}
