/*
 * Echoes the SAX events it receives as tag-like text on the base handler's PrintWriter. Start and
 * end tags carry only the namespace URI and local name, with no attributes, and character data is
 * written unchanged.
 */
package tellevia.xml.framework;

import tellevia.xml.handler.XSAXDefaultHandler;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DebugEchoHandler extends XSAXDefaultHandler {

    public DebugEchoHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler) {
        super(out, parser, isTopLevelHandler);
    }

    @Override
    public void xStartElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        PrintWriter out = super.getPrintWriter();

        out.print("<");
        // The URI, not the prefix, goes before the colon, and only when it is non-empty, so an
        // element in no namespace prints as its bare local name.
        if (uri.length() > 0)
            out.print(uri + ":");
        out.print(localName);
        out.println(">");

        out.flush();
    }

    @Override
    public void xEndElement(String uri, String localName, String qName) {
        PrintWriter out = super.getPrintWriter();

        out.print("</");
        if (uri.length() > 0)
            out.print(uri + ":");
        out.print(localName);
        out.println(">");

        out.flush();
    }

    @Override
    public void xCharacters(char[] str, int offset, int length) {
        // No flush here, so text reaches the stream with the next tag's flush or the base
        // handler's endDocument.
        super.getPrintWriter().print(new String(str, offset, length));
    }

}
