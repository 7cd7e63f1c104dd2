/*
 * Serializes DOM nodes to streams or strings and parses XML text into DOM through JAXP. Output
 * goes through a default (identity) Transformer with indentation on, and each Transformer use
 * except print also omits the XML declaration. Input is read by a namespace-aware SAX parser with
 * external entity features switched off. readNode and printTextWithoutXMLDeclaration feed that
 * parser to a Transformer via createSAXSource, while streamToDOMDocument drives it with an
 * XSAXDOMCreateHandler that builds the Document. The string entry points delegate down to
 * streamToDOMDocument.
 */
package tellevia.xml.util;

import tellevia.xml.handler.XSAXDOMCreateHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XMLFormatConverter {
    
    private XMLFormatConverter() {
    }
    
    /**
     * Writes node with the XML declaration included and indentation on; the default Transformer
     * copies the tree as it is, so only the formatting changes.
     */
    public static void print(Node node, OutputStream out)
            throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = factory.newTransformer();
        } catch (TransformerConfigurationException te) {
            throw te;
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        DOMSource source = new DOMSource(node);
        // The PrintWriter encodes characters with the platform default charset, and an IOException
        // from the final flush is dropped.
        StreamResult result = new StreamResult(new PrintWriter(out));
        try {
            transformer.transform(source, result);
            try {
                out.flush();
            } catch (IOException e) {
            }
        } catch (TransformerException te) {
            throw te;
        }
    }
    
    /**
     * Works like print but omits the XML declaration, so the output starts at the node's own
     * markup.
     */
    public static void printElement(Node element, OutputStream out)
            throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = factory.newTransformer();
        } catch (TransformerConfigurationException te) {
            throw te;
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        DOMSource source = new DOMSource(element);
        StreamResult result = new StreamResult(new PrintWriter(out));
        try {
            transformer.transform(source, result);
            try {
                out.flush();
            } catch (IOException e) {
            }
        } catch (TransformerException te) {
            throw te;
        }
    }
    
    /**
     * Re-indents XML given as text: the input is parsed through createSAXSource with its entity
     * settings and written to out as characters, without a declaration.
     */
    public static void printTextWithoutXMLDeclaration(Reader in, Writer out)
            throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = factory.newTransformer();
        } catch (TransformerConfigurationException te) {
            throw te;
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        SAXSource source = createSAXSource(new InputSource(in));
        StreamResult result = new StreamResult(out);
        try {
            transformer.transform(source, result);
            try {
                out.flush();
            } catch (IOException e) {
            }
        } catch (TransformerException te) {
            throw te;
        }
    }
    
    /**
     * The parsed tree is added under node through a DOMResult, so node acts as the container, for
     * example an empty Document or an Element.
     */
    public static void readNode(InputStream in, Node node) throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = factory.newTransformer();
        } catch (TransformerConfigurationException te) {
            throw te;
        }
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        SAXSource source = createSAXSource(new InputSource(in));
        DOMResult result = new DOMResult(node);
        try {
            transformer.transform(source, result);
        } catch (TransformerException te) {
            throw te;
        }
    }
    
    /**
     * Turns off external general and parameter entities and external DTD loading. A parser that
     * rejects a feature is used as it is, but failing to create a parser at all is rethrown as
     * TransformerException.
     */
    private static SAXSource createSAXSource(InputSource input) throws TransformerException {
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; continue without them
        } catch (SAXException e) {
            // parser does not support these features; continue without them
        }
        try {
            return new SAXSource(f.newSAXParser().getXMLReader(), input);
        } catch (ParserConfigurationException e) {
            throw new TransformerException("Can't create SAX parser", e);
        } catch (SAXException e) {
            throw new TransformerException("Can't create SAX parser", e);
        }
    }
    
    /**
     * Decodes the buffer with the platform default charset, which matches the charset the
     * PrintWriter in printElement used to encode it.
     */
    public static String elementToString(Element element)
            throws TransformerException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        printElement(element, buf);
        return buf.toString();
    }
    
    public static Document stringToDOMDocument(String str) throws TransformerException {
        // Passes no target Document, leaving the choice of document to the handler.
        return stringToDOMDocument(str, (Document)null);
    }

    public static Document stringToDOMDocument(String str, Document doc) throws TransformerException {
        // The string is encoded to bytes with the platform default charset before the parser
        // decodes them.
        return streamToDOMDocument(new ByteArrayInputStream(str.getBytes()), doc);
    }

    public static Document streamToDOMDocument(InputStream in) throws TransformerException {
        Document doc;
        try {
            // A new Document from DOMDocumentFactory.create becomes the target, and a
            // configuration failure is wrapped as TransformerException.
            doc = DOMDocumentFactory.create();
        } catch (ParserConfigurationException e) {
            throw new TransformerException(e);
        }
        return streamToDOMDocument(in, doc);
    }

    public static Document streamToDOMDocument(InputStream in, Document doc) throws TransformerException {
        // Sets up the parser like createSAXSource, except that external DTD loading is left at the
        // parser default.
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features; continue without them
        } catch (SAXException e) {
            // parser does not support these features; continue without them
        }
        XMLReader parser;
        XSAXDOMCreateHandler h;
        try {
            parser = f.newSAXParser().getXMLReader();
            h = new XSAXDOMCreateHandler(new ByteArrayOutputStream(), parser, false, doc);
            // The handler builds the tree from content events and also receives the parser's
            // warnings and errors.
            parser.setContentHandler(h);
            parser.setErrorHandler(h);
        } catch (ParserConfigurationException e) {
            throw new TransformerException("Can't create SAX parser", e);
        } catch (SAXException e) {
            throw new TransformerException("Can't create SAX parser", e);
        }
        try {
            PrintWriter w = new PrintWriter(System.err);
            try {
                // An EndOfDocumentException ends the parse without error, and the document built
                // up to that point is still returned.
                parser.parse(new InputSource(in));
            } catch (EndOfDocumentException e) {
            }
            w.flush();
        } catch (SAXParseException e) {
            throw new TransformerException(e);
        } catch (SAXException e) {
            throw new TransformerException(e);
        } catch (IOException e) {
            // All parse and I/O failures surface as TransformerException; an I/O failure is also
            // printed first.
            e.printStackTrace();
            throw new TransformerException(e);
        }
        return h.getDOMDocument();
    }

    public static Element stringToElement(String str, Document doc) throws TransformerException {
        Document d = stringToDOMDocument(str, doc);
        // A null document from the handler yields null instead of an exception; otherwise the root
        // element is returned.
        if (d == null) {
            return null;
        } else {
            return d.getDocumentElement();
        }
    }
    
}
