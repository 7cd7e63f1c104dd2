package tellevia.wfs.filter;

import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.wfs.SAXExceptionObserver;
import tellevia.xml.handler.XSAXDOMCreateHandler;
import tellevia.xml.util.XMLParseErrorException;

import java.io.OutputStream;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Handler for filter structures on <Query> elements.<br/>
 * 
 * the filter DOM tree built by this handler is converted into a predicate description which generates MISP-SQL text.
 *
 */
public class FilterHandler extends XSAXDOMCreateHandler {
    
    /**
     * type, strage and errorReceiver are only stored here. They are handed to FilterParser, or
     * used to report an error, once the document ends.
     */
    private TypeDefinition          type          = null;
    private StrageManager           strage        = null;
    private SAXExceptionObserver    errorReceiver = null;
    
    /**
     * Stays null until xEndDocument parses the filter successfully, so both getters return null
     * before the document ends or after a parse error.
     */
    private PredicateDescription predicate = null;
    
    /**
     * constructor.
     * @param out output stream for error message.
     * @param parser SAX parser
     * @param isTopLevelHandler true if this handler is top level. usually, false.
     * @param type target type definition. this is only used to generate MISP-SQL and doesn't used otherwise.
     * @param strage strage manager.
     * @param errorReceiver SAXExceptionObserver to notify parse error.
     */
    public FilterHandler (OutputStream out, XMLReader parser, boolean isTopLevelHandler,
            TypeDefinition type, StrageManager strage, SAXExceptionObserver errorReceiver) {
        super(out, parser, isTopLevelHandler);
        this.type          = type;
        this.strage        = strage;
        this.errorReceiver = errorReceiver;
    }
    
    /**
     * this method returns parsed filter as TELLEVIA's comparison predicate object.
     * this object can generate MISP-SQL expression, and MISP-SQL expression can understand by service.
     * @return comparison predicate object. if no filter was be parsed, this method will return null.
     */
    public PredicateDescription getPredicate () {
        return this.predicate;
    }
    
    /**
     * get SQL expression for the filter.
     * @return expression if filter was parsed correctly, otherwise null.
     */
    public String getSQLExpression () {
        if (this.predicate == null) {
            return null;
        }
        return this.predicate.getSQLExpression();
    }
    
    

    /**
     * if parsed filter is valid then generate MISP-SQL text, otherwise notify the error receiver and throw SAXParseException.
     */
    @Override
    public void xEndDocument() throws SAXException {
        Element  filterElement = null;
        // This is the root of the DOM collected by this handler, and FilterParser requires it to
        // be a Filter element.
        filterElement = super.getDOMDocument().getDocumentElement();
        try {
            this.predicate = FilterParser.parseFilter(filterElement, this.type, this.strage, this.getPrefixMap());
        } catch (XMLParseErrorException e) {
            // The error is both given to the observer and thrown, so the observer sees it even
            // when the caller handles the exception.
            SAXParseException se = new SAXParseException(e.getMessage(), super.getLocator());
            this.errorReceiver.notifyError(se);
            throw se;
        }
    }

}
