/*
 * Reads a Transaction request as SAX events, storing each Insert feature and handing each Delete
 * to its own handler. At level 1 the storage's current time is taken as the start time. At level 2
 * an Insert sets inInsert until its own level-2 end, a Delete is handed to
 * TransactionDeleteHandler, and anything else is a fault. While inInsert is set, each further
 * element is handed to a FeatureInsertHandler, which builds its DOM and calls insertFeature back
 * at its end. Every error passes through throwError, which writes the fault before throwing.
 */
package tellevia.wfs;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.util.ISO8601DateFormat;
import tellevia.util.Pair;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.XSAXDOMCreateHandler;
import tellevia.xml.handler.XSAXDefaultHandler;
import tellevia.xml.util.ElementUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;


import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Handles a Transaction request: its Insert children insert the feature elements they hold, its
 * Delete children go to TransactionDeleteHandler. Errors are written as a SOAP fault; on success
 * a TransactionResponse is written at the end.
 */
public class TransactionHandler extends XSAXDefaultHandler implements SAXExceptionObserver
{
  /**
   * Builds the DOM of one feature element and inserts it when the element ends.
   */
  private static class FeatureInsertHandler extends XSAXDOMCreateHandler
  {
    /**
     * The handler that receives the finished feature element.
     */
    private TransactionHandler parent;

    public FeatureInsertHandler(OutputStream out, XMLReader parser, TransactionHandler parent)
    {
      // false: this delegate is not the top-level handler.
      super(out, parser, false);
      this.parent = parent;
    }

    public void xEndDocument()
      throws SAXException
    {
      // The root of the built DOM is the feature element handed over at delegation.
      parent.insertFeature(getDOMDocument().getDocumentElement());
    }
  }

  private StrageManager strage;
  /**
   * Set when the level-1 element starts and written as the begin position of the response.
   */
  private Date startTime;
  private boolean inInsert;

  public TransactionHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, StrageManager strage)
  {
    super(out, parser, isTopLevelHandler);
    this.strage = strage;
  }

  public void xStartElement(String uri, String localName, String qName, Attributes attrs)
    throws SAXException
  {
    XMLTag t = new XMLTag(uri, localName);
    if (getCurrentLevel() == 1) {
      try {
        // Taken from the storage, not the local clock, so begin and end times come from the same
        // source.
        startTime = strage.getCurrentTime();
      }
      catch(StrageException e) {
        throwError(new SAXParseException(e.getMessage(), getLocator(), e));
      }
    }
    else if (getCurrentLevel() == 2) {
      if (t.equals(new XMLTag("http://www.infosharp.org/misp", "Insert"))) {
        inInsert = true;
      }
      else if (t.equals(new XMLTag("http://www.infosharp.org/misp", "Delete"))) {
        // This handler is passed as observer, so errors of the delete come back through
        // notifyError and are reported here.
        super.setContentHandlerDelegator(new TransactionDeleteHandler(getOutputStream(), getParser(), false, strage, this),
                                         uri, localName, qName, attrs);
      }
      else {
        throwError(new SAXParseException("unexpected tag \"" + t.getLocalName() + "\" found, "
                                         + "Insert or Delete tag expected.", getLocator()));
      }
    }
    else if (inInsert) {
      super.setContentHandlerDelegator(new FeatureInsertHandler(getOutputStream(), getParser(), this),
                                       uri, localName, qName, attrs);
    }
  }

  public void xEndElement(String uri, String localName, String qName)
    throws SAXException
  {
    if (getCurrentLevel() == 2) {
      inInsert = false;
    }
  }

  private void insertFeature(Element feature)
    throws SAXException
  {
    ElementName name = new ElementName(feature);
    try {
      TypeName typeName = strage.getElementTypeName(name);
      // throwError always throws, so a null type name never reaches getTypeDefinition.
      if (typeName == null) {
        throwError(new SAXParseException("element " + name.getLocalName() + " in namespace "
                                         + name.getNamespace() + " not registerd", getLocator()));
      }
      TypeDefinition type = strage.getTypeDefinition(typeName);
      // A null path and index 0: the children are read from the first node, and the returned index
      // marks where the type stopped reading.
      Pair<TypedInstance, Integer> instance = type.createInstance(feature, name, null, strage, 0);
      // Children past that index belong to no entry of the type, so the feature is refused before
      // anything is inserted.
      if (ElementUtil.hasExtraChildElements(feature, instance.getSecond())) {
        throwError(new SAXParseException("unexpected child elements of " + name, getLocator()));
      }
      strage.insertElement(name, instance.getFirst());
    }
    catch(StrageException e) {
      throwError(new SAXParseException(e.getMessage(), getLocator(), e));
    }
    catch(TypeException e) {
      throwError(new SAXParseException(e.getMessage(), getLocator(), e));
    }
  }

  public void xEndDocument()
    throws SAXException
  {
    Date endTime = null;
    try {
      // Read before any output, so a storage failure yields only the fault and no partial
      // response.
      endTime = strage.getCurrentTime();
    }
    catch(StrageException e) {
      throwError(new SAXParseException(e.getMessage(), getLocator(), e));
    }
    PrintWriter out = getPrintWriter();
    out.println("<TransactionResponse xmlns=\"http://www.infosharp.org/misp\">");
    out.println("  <ElapsedTime xmlns:gml=\"http://www.opengis.net/gml\">");
    out.println("    <gml:beginPosition>" + new ISO8601DateFormat().format(startTime) + "</gml:beginPosition>");
    out.println("    <gml:endPosition>" + new ISO8601DateFormat().format(endTime) + "</gml:endPosition>");
    out.println("  </ElapsedTime>");
    out.println("  <Status>SUCCESS</Status>");
    out.println("</TransactionResponse>");
    out.flush();
  }

  public void notifyError(SAXParseException e)
    throws SAXException
  {
    throwError(e);
  }

  /**
   * Writes e as a SOAP fault, then throws it.
   */
  public void throwError(SAXParseException e)
    throws SAXException
  {
    // The fault goes to the client first, since throwing ends the parse.
    new SOAPFaultDocumentBuilder(e).print(getOutputStream());
    throw e;
  }
}
