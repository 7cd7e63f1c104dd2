/*
 * Handles a RegisterFeatureType request that carries an XML Schema document, and writes a
 * RegisterFeatureTypeResponse with timing and status. At level 1 it checks the request element and
 * records the start time from the storage manager. At level 2 it hands the schema element to a
 * nested handler, which builds a DOM and passes its root and prefix map to registerSchema.
 * Registration failures are stored through setError rather than thrown, so the response reports
 * FAILURE. Element end takes the end time and prints the response, while request errors print the
 * response early through throwError and then rethrow.
 */
package tellevia.wfs;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.util.ISO8601DateFormat;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.XSAXDOMCreateHandler;
import tellevia.xml.handler.XSAXDefaultHandler;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class RegisterFeatureTypeHandler extends XSAXDefaultHandler
{
  /**
   * Builds a DOM from the delegated schema subtree and registers it at that subtree's end; it
   * keeps the outer handler only to report errors into it.
   */
  private static class XMLSchemaRegistrationHandler extends XSAXDOMCreateHandler
  {
    private StrageManager strage;
    private RegisterFeatureTypeHandler parent;
 
    public XMLSchemaRegistrationHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, StrageManager strage, RegisterFeatureTypeHandler parent)
    {
      super(out, parser, isTopLevelHandler);
      super.setInhibitEndPrefixBeforeEndDocument(true);
      this.strage = strage;
      this.parent = parent;
    }
    
    /**
     * A StrageException is logged and stored on the outer handler instead of thrown, so parsing
     * goes on and the later response shows FAILURE with that message.
     */
    public void xEndDocument()
      throws SAXException
    {
      try {
        strage.registerSchema(super.getDOMDocument().getDocumentElement(), super.getPrefixMap());
      }
      catch(StrageException e) {
        System.err.println("errorMessage=[" + e.getMessage() + "]");
        parent.setError(e.getMessage());
      }
    }
  }


  private StrageManager strage;
  /**
   * Set only by setError; printOutput uses it to choose between SUCCESS and FAILURE.
   */
  private boolean errorOccured;
  private String  errorMessage;
  /**
   * Both times stay null until read from the storage manager, and printOutput then writes an
   * unknown GML position instead of a timestamp.
   */
  private Date startTime;
  private Date endTime;

  public RegisterFeatureTypeHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, StrageManager strage)
  {
    super(out, parser, isTopLevelHandler);
    this.strage = strage;
    this.errorOccured = false;
    this.errorMessage = null;
    this.startTime = null;
    this.endTime = null;
  }

  private void setError(String errorMessage)
  {
    errorOccured = true;
    this.errorMessage = errorMessage;
  }

  public void xStartElement(String uri, String localName, String qName, Attributes attrs)
    throws SAXException
  {
    // The assertion expects this handler to see only levels 1 and 2; schema content goes to the
    // delegate.
    assert super.getCurrentLevel() == 1 || super.getCurrentLevel() == 2;

    tellevia.xml.XMLTag t = new tellevia.xml.XMLTag(uri, localName);

    // Level 1 must be exactly RegisterFeatureType in the misp namespace; the start time is taken
    // here so it spans the whole registration.
    if (super.getCurrentLevel() == 1) {
      if (!t.equals(new tellevia.xml.XMLTag("http://www.infosharp.org/misp", 
                                          "RegisterFeatureType"))) {
        SAXParseException e = new SAXParseException("unknown top level tag \"" + t.getLocalName() + "\".", 
                                                    super.getLocator());
        throwError(e);
      }

      try{
        startTime = strage.getCurrentTime();
      }
      catch(StrageException e) {
        // If reading the time fails, the response printed by throwError still has an unknown
        // beginPosition.
        throwError(new SAXParseException(e.getMessage(), super.getLocator()));
      }
      return;
    }


    // A second-level element must be schema in the XML Schema namespace; its own start event is
    // passed to the delegate so the DOM is rooted at the schema element.
    if (t.getLocalName().equals("schema")) {
      if (!t.getURI().equals("http://www.w3.org/2001/XMLSchema")) {
        throwError(new SAXParseException("top level \"" + t.getLocalName() + "\" " +
                                         "should be in namespace " + "http://www.w3.org/2001/XMLSchema",
                                         super.getLocator()));
      }

      super.setContentHandlerDelegator(new XMLSchemaRegistrationHandler(super.getOutputStream(), 
                                                                        super.getParser(), 
                                                                        false, 
                                                                        strage, 
                                                                        this),
                                       uri, localName, qName, attrs);
      return ;
    }
    else {
      SAXParseException e = new SAXParseException("unknown second level tag \"" + t.getLocalName() + "\".", 
                                                  super.getLocator());
      throwError(e);
    }
  }


  /**
   * Each call takes a fresh end time from storage and prints a complete response.
   */
  public void xEndElement(String uri, String localName, String qName)
    throws SAXException
  {
    try{
      endTime = strage.getCurrentTime();
    }
    catch(StrageException e) {
      throw new SAXException(e);
    }
    printOutput();
  }


  /**
   * Writes the whole response in one pass from the current fields; the error message is escaped
   * before it is embedded as text.
   */
  private void printOutput()
  {
    PrintWriter out = super.getPrintWriter();

    String status;
    if (errorOccured) {
      status = "FAILURE";
    }
    else {
      status = "SUCCESS";
    }

    out.println("<RegisterFeatureTypeResponse xmlns=\"http://www.infosharp.org/misp\">");
    out.println("  <ElapsedTime xmlns:gml=\"http://www.opengis.net/gml\">");

    if (startTime == null) {
      out.println("    <gml:beginPosition  indeterminatePosition=\"unknown\"/>");
    }
    else {
      out.println("    <gml:beginPosition>" + new tellevia.util.ISO8601DateFormat().format(startTime) + "</gml:beginPosition>");
    }

    if (endTime == null) {
      out.println("    <gml:endPosition indeterminatePosition=\"unknown\"/>");
    }
    else {
      out.println("    <gml:endPosition>" + new tellevia.util.ISO8601DateFormat().format(endTime) + "</gml:endPosition>");
    } 

    out.println("  </ElapsedTime>");
    out.println("  <Status>" + status + "</Status>");
    if (errorMessage != null) {
      out.println("  <Error>");
      out.println("    <Message>" + WFSHandler.escape(errorMessage) + "</Message>");
      out.println("  </Error>");
    }
    out.println("</RegisterFeatureTypeResponse>");
    out.flush();
  }


  /**
   * Records the message and prints a FAILURE response before throwing, so the client still gets a
   * response when parsing stops.
   */
  private void throwError(SAXParseException e)
    throws SAXException
  {
    setError(e.getMessage());
    printOutput();
    throw e;
  }
}
