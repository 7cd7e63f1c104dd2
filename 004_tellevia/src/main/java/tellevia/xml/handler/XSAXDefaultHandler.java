/*
 * Base SAX handler whose final DefaultHandler callbacks do bookkeeping and then call overridable
 * x-prefixed hooks, which are empty by default. It counts open elements in level and keeps
 * in-scope prefix bindings in prefixMap. When an end element brings level back to zero, it runs
 * endDocument itself. endDocument ends the remaining mappings, flushes output and hands the parser
 * back to a parent handler if one is set. setDelegator passes the rest of a subtree to a child
 * handler by replaying startDocument, the prefix mappings and the current start element, so the
 * child sees a self-contained document.
 */
package tellevia.xml.handler;

import tellevia.xml.QName;
import tellevia.xml.UniversalName;
import tellevia.xml.util.EndOfDocumentException;
import tellevia.xml.util.PrefixMap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

public class XSAXDefaultHandler extends DefaultHandler {

    private OutputStream outputStream;
    private PrintWriter out;
    private PrintStream log;
    /**
     * Set only through setParentHandler by a delegating handler; when non-null, endDocument
     * returns the parser to it.
     */
    private XSAXDefaultHandler parentHandler;
    private XMLReader parser;
    /**
     * Element depth: it is raised before xStartElement and lowered after xEndElement, so it is 1
     * while inside the handler's outermost element.
     */
    private int level;

    private Locator locator;
    private boolean debugPrintFlag;
    private PrefixMap prefixMap;
    /**
     * When true, closing the outermost element throws EndOfDocumentException after endDocument has
     * run, which stops the parse there.
     */
    private boolean throwEODWithEndOfTopLevelElement;
    private boolean isTopLevelHandler;
    /**
     * When true, endDocument keeps prefixMap as it is and does not end the remaining prefixes.
     */
    private boolean inhibitEndPrefixBeforeEndDocument;

    /**
     *
     * @param out XML文字列を出力するためのOutputStreamを指定します。
     */
    public XSAXDefaultHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler) {
        this.outputStream = out;
        // out wraps outputStream, and endDocument flushes both in that order.
        this.out = new PrintWriter(outputStream);
        this.log = System.err;

        this.parser = parser;
        this.level = 0;

        this.debugPrintFlag = false;

        // Placeholder until the parser supplies its own through setDocumentLocator, so getLocator
        // does not return null before then.
        this.locator = new LocatorImpl();
        this.prefixMap = new PrefixMap();

        this.throwEODWithEndOfTopLevelElement = false;
        this.isTopLevelHandler = isTopLevelHandler;
        this.inhibitEndPrefixBeforeEndDocument = false;
    }

    /**
     * SAX イベントのデバッグ出力を行うかどうかを設定します。
     *
     * @param b true の場合は、デバッグ出力を行います。
     */
    public final void setDebugFlag(boolean b) {
        this.debugPrintFlag = b;
    }

    /**
     * XMLパーサによって通知されたDocument Locator（走査位置）を返します。
     *
     * @return Locator走査位置
     */
    public final Locator getLocator() {
        return locator;
    }

    public final boolean isTopLevelHandler() {
        return isTopLevelHandler;
    }

    public final void setThrowEODWithEndOfTopLevelElement(boolean throwEODWithEndOfTopLevelElement) {
        this.throwEODWithEndOfTopLevelElement = throwEODWithEndOfTopLevelElement;
    }

    public final void setInhibitEndPrefixBeforeEndDocument(boolean inhibitEndPrefixBeforeEndDocument) {
        this.inhibitEndPrefixBeforeEndDocument = inhibitEndPrefixBeforeEndDocument;
    }

    public PrefixMap getPrefixMap() {
        return prefixMap;
    }

    /**
     * Resolves a prefixed name against the bindings in scope. For example, "x:item" with x bound
     * to some URI gives that URI and the local name item. An invalid QName or an unbound prefix
     * raises SAXException. Each call also prints the whole map to System.err, whatever the debug
     * flag says.
     */
    public UniversalName convertQNameStringToUniversalName(String qNameString) throws SAXException {

        for (Map.Entry<String, String> entry : prefixMap.entrySet()) {
            System.err.println("key = [" + entry.getKey() + "], "
                    + "value = [" + entry.getValue() + "]");
        }
        System.err.println();

        QName qName = new QName(qNameString);
        if (! qName.isValid()) {
            throw new SAXException("invalid QName ["
                    + qNameString + "]");
        }

        String ns = prefixMap.get(qName.getPrefix());
        if (ns == null) {
            throw new SAXException("unbounded prefix ["
                    + qName.getPrefixForPrint() + "] of QName ["
                    + qName);
        }

        return new UniversalName(ns, qName.getLocalName());
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        super.setDocumentLocator(locator);

        this.locator = locator;
    }

    // start --- org.xml.sax.helpers.DefaultHandler
    @Override
    public final void startDocument() throws SAXException {
        // The depth restarts at zero so that a handler started by setDelegator counts the replayed
        // start element as level 1.
        this.level = 0;
        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "xStartDocument");
            log.flush();
        }

        xStartDocument();
    }

    @Override
    public final void endDocument() throws SAXException {
        // Ending the bindings through endPrefixMapping, rather than only clearing the map, lets
        // xEndPrefixMapping see every prefix still in scope.
        if (! inhibitEndPrefixBeforeEndDocument) {
            // End all mappings.
            // copied because endPrefixMapping removes entries from prefixMap
            Set<String> prefixSet = new HashSet<String>(prefixMap.keySet());
            for (String prefix : prefixSet) {
                endPrefixMapping(prefix);
            }
            prefixMap.clear();
        }

        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "xEndDocument");
            log.flush();
        }

        xEndDocument();

        // Flushed after xEndDocument so that anything the hook writes reaches the stream.
        out.flush();

        try {
            outputStream.flush();
        }
        catch (IOException e) {
            throw new SAXException(e);
        }

        log.flush();

        // A delegated child gives the parser back to its parent and asks the parent whether it has
        // also ended. The parent dropped its level in setDelegator, so delegating from level 1
        // leaves it at 0, and the parent's endDocument runs here. Delegating a nested element
        // leaves it at 1 or more, and the parent carries on.
        if (parentHandler != null) {
            if (debugPrintFlag) {
                log.println(getClass().getName() + ": " + "return to parent "
                    + parentHandler.getClass().getName());
                log.println(getClass().getName() + ": " + "isTopLevelHandler = " + isTopLevelHandler);
                log.flush();
            }
            parser.setContentHandler(parentHandler);
            parser.setErrorHandler(parentHandler);

            // check document end
            parentHandler.checkDocumentEnd();
        }
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attrs)
        throws SAXException {

        // Raised before the hook, so xStartElement sees a depth that includes this element, for
        // example 1 for the root.
        ++level;
        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "xStartElement: "
                + "localName = [" + localName + "], "
                + "uri = [" + uri +"]");
            log.println(getClass().getName() + ": " + "level = " + level);
            log.flush();
        }

        xStartElement(uri, localName, qName, attrs);
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {

        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "xEndElement  : "
                + "localName = [" + localName + "], "
                + "uri = [" + uri +"]");
            log.flush();
        }

        xEndElement(uri, localName, qName);

        // Lowered only after the hook; reaching zero here means the element that opened this
        // handler's scope has just closed.
        --level;
        checkDocumentEnd();
    }

    private void checkDocumentEnd() throws SAXException {

        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "checkDocumentEnd");
            log.println(getClass().getName() + ": " + "level = " + level);
            log.flush();
        }

        if (level == 0) {
            endDocument();

            if (throwEODWithEndOfTopLevelElement) {
                throw new EndOfDocumentException();
            }
        }
    }

    @Override
    public final void characters(char[] str, int offset, int length) throws SAXException {

        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "xCharacters  : "
                + "str = [" + new String(str, offset, length).replace("\n", "\\n") + "]");
            log.flush();
        }

        xCharacters(str, offset, length);
    }

    @Override
    public final void ignorableWhitespace(char[] str, int offset, int length)
        throws SAXException {

        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "xIgnorableWhitespace: "
                + "str = [" + new String(str, offset, length).replace("\n", "\\n") + "]");
            log.flush();
        }

        xIgnorableWhitespace(str, offset, length);
    }

    @Override
    public final void startPrefixMapping(String prefix, String uri)
        throws SAXException {
        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "xStartPrefixMapping: "
                + "prefix = [" + prefix + "], "
                + "uri = " + uri);
            log.flush();
        }

        // The hook runs before storing, so it still sees any earlier binding of the same prefix.
        // prefixMap is flat per prefix: a rebinding overwrites it, and an end removes it outright.
        xStartPrefixMapping(prefix, uri);

        prefixMap.put(prefix, uri);
    }

    @Override
    public final void endPrefixMapping(String prefix) throws SAXException {

        if (debugPrintFlag) {
            log.println(getClass().getName() + ": " + "xEndPrefixMapping  : "
                + "prefix = [" + prefix + "]");
            log.flush();
        }

        // The hook runs before removal, so the ending binding is still visible to it.
        xEndPrefixMapping(prefix);

        prefixMap.remove(prefix);
    }

    /**
     * DefaultHandler's fatalError throws, but here the default hooks do nothing, so error reports
     * stop at this handler unless a subclass hook throws.
     */
    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        xFatalError(exception);
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        xError(exception);
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        xWarning(exception);
    }

    // end --- org.xml.sax.helpers.DefaultHandler

    protected void xStartDocument() throws SAXException {
    }

    protected void xEndDocument() throws SAXException {
    }

    protected void xStartElement(String uri, String localName, String qName, Attributes attrs)
        throws SAXException {
    }

    protected void xEndElement(String uri, String localName, String qName)
        throws SAXException {
    }

    protected void xCharacters(char[] str, int offset, int length) throws SAXException {
    }

    protected void xIgnorableWhitespace(char[] str, int offset, int length) throws SAXException {
    }

    protected void xStartPrefixMapping(String prefix, String uri) throws SAXException {
    }

    protected void xEndPrefixMapping(String prefix) throws SAXException {
    }

    protected void xFatalError(SAXParseException exception) throws SAXException {
    }

    protected void xError(SAXParseException exception) throws SAXException {
    }

    protected void xWarning(SAXParseException exception) throws SAXException {
    }

    public XMLReader getParser() {
        return parser;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Shared with subclasses; it buffers until endDocument or a subclass flushes it.
     */
    public PrintWriter getPrintWriter() {
        return out;
    }

    public int getCurrentLevel() {
        return level;
    }

    protected void setParentHandler(XSAXDefaultHandler parentHandler) {
        this.parentHandler = parentHandler;
    }

    /**
     * Hands the element just started to h and routes later parser events there. level is lowered
     * because this handler's startElement already counted the element, but its end event will go
     * to h instead. h then receives startDocument, each binding in prefixMap and the start
     * element, so its level becomes 1 and its map matches this one. The arguments should be those
     * of the start event being handled.
     */
    protected void setDelegator(XSAXDefaultHandler h, String uri, String localName, String qName, Attributes attrs)
        throws SAXException {
        --level;
        h.setParentHandler(this);
        h.setDebugFlag(debugPrintFlag);
        parser.setContentHandler(h);
        parser.setErrorHandler(h);

        try {
            h.startDocument();
            // propagate defined PrefixMapping
            for (Map.Entry<String, String> e : prefixMap.entrySet()) {
                h.startPrefixMapping(e.getKey(), e.getValue());
            }
            h.startElement(uri, localName, qName, attrs);
        }
        catch (SAXException e) {
            throw e;
        }
    }

    /**
     * Same as setDelegator except that the parser's error handler is left unchanged, so error
     * reports keep going to the previous handler. When h's endDocument runs, it sets both the
     * content handler and the error handler to this handler.
     */
    protected void setContentHandlerDelegator(XSAXDefaultHandler h, String uri, String localName, String qName, Attributes attrs)
        throws SAXException {
        --level;
        h.setParentHandler(this);
        h.setDebugFlag(debugPrintFlag);
        parser.setContentHandler(h);

        try {
            h.startDocument();
            // propagate defined PrefixMapping
            for (Map.Entry<String, String> e : prefixMap.entrySet()) {
                h.startPrefixMapping(e.getKey(), e.getValue());
            }
            h.startElement(uri, localName, qName, attrs);
        }
        catch (SAXException e) {
            throw e;
        }
    }
}
