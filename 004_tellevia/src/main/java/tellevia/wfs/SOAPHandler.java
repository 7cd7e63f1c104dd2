/*
 * Top-level handler for a SOAP request. It checks or passes over elements in the SOAP envelope
 * namespace, and hands the first element outside it to a WFSHandler together with that start
 * event. When Body starts it writes the opening Envelope and Body tags. xEndDocument closes them
 * only if they were written, so the output wraps whatever the WFS handler prints. Parse errors,
 * errors and warnings are each written to the same stream as a SOAP fault document.
 */
package tellevia.wfs;

import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.xml.handler.XSAXDefaultHandler;

import java.io.OutputStream;
import java.io.PrintWriter;


import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class SOAPHandler extends XSAXDefaultHandler
{
  private StrageManager strage;
  /**
   * Becomes true when the opening envelope is written; it guards the closing tags so they never
   * appear alone.
   */
  private boolean soapEnvelopePrinted;

  public SOAPHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, StrageManager strage)
  {
    super(out, parser, isTopLevelHandler);
    this.strage = strage;
    soapEnvelopePrinted = false;
  }


  public void xStartElement(String uri, String localName, String qName, Attributes attrs)
    throws SAXException
  {
    assert super.getCurrentLevel() == 1 || super.getCurrentLevel() == 2 || super.getCurrentLevel() == 3;
    
    tellevia.strage_manager.type_definition.ElementName t = 
      new tellevia.strage_manager.type_definition.ElementName(uri, localName);
    // At level 1 the element must be Envelope; at deeper levels Header and other
    // envelope-namespace elements are taken in with no output.
    if (t.getNamespace().equals("http://schemas.xmlsoap.org/soap/envelope/")) {
      if (super.getCurrentLevel() == 1) {
        if (!t.equals(new tellevia.strage_manager.type_definition.ElementName("http://schemas.xmlsoap.org/soap/envelope/", "Envelope"))) {
          SAXParseException e = new SAXParseException("top level tag of SOAP shold be an \"Envelope\" tag ", 
                                                      super.getLocator());
          printError(e);
          // printError writes the fault before the throw ends parsing.
          throw e;
        }
        // nothing to do at this level.
      }
      else {
        if (t.getLocalName().equals("Header")) {
          // push and ignore SOAP header
        }
        else if (t.getLocalName().equals("Body")) {
          // write down SOAP envelop
          PrintWriter out = super.getPrintWriter();
          out.println("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
          out.println("  <SOAP-ENV:Body>");
          out.flush();
          soapEnvelopePrinted = true;
        }
        else {
          // push and ignore.
        }
      }

      // return handler itself.
      return ;
    }
    else { // superCurrentLevel == 2などの時に走る
      // The delegate counts as top level only when this handler is top level and the element sits
      // at level 1, that is a request without a SOAP envelope; inside a Body it does not.
      super.setContentHandlerDelegator(new WFSHandler(super.getOutputStream(), super.getParser(), isTopLevelHandler() && super.getCurrentLevel()==1, strage),
                                       uri, localName, qName, attrs);
    }
  }


  public void xEndDocument()
    throws SAXException
  {
    if (soapEnvelopePrinted) {
      PrintWriter out = super.getPrintWriter();
      out.println("  </SOAP-ENV:Body>");
      out.println("</SOAP-ENV:Envelope>");
      out.flush();
    }
  }


  /**
   * All three error callbacks write a fault and return without throwing, so a warning or
   * recoverable error leaves parsing running.
   */
  public void xFatalError(SAXParseException exception)
    throws SAXException
  {
    printError(exception);
  }

  public void xError(SAXParseException exception)
    throws SAXException
  {
    printError(exception);
  }

  public void xWarning(SAXParseException exception)
    throws SAXException
  {
    printError(exception);
  }

  protected void printError(SAXParseException e)
    throws SAXException
  {
    // Writes to the raw output stream rather than the print writer; the envelope text was already
    // flushed when Body started.
    new SOAPFaultDocumentBuilder(e).print(getOutputStream());
  }
}
