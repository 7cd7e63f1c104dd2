/*
 * Picks the handler for a request by the local name of its first element in the misp namespace. It
 * delegates the whole element, start tag included, passing on the same output stream, parser,
 * top-level flag and storage. GetCapabilities at level 1 is kept here and answered when an element
 * ends. Every unknown name, or a known name in another namespace, gets a fault written and thrown.
 */
package tellevia.wfs;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.XSAXDefaultHandler;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;


import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Hands a WFS request, by its root element in the misp namespace, to the handler of that request,
 * and answers GetCapabilities itself. Any other root is answered with a SOAP fault.
 */
public class WFSHandler extends XSAXDefaultHandler
{
  private StrageManager strage;

  public WFSHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, StrageManager strage)
  {
    super(out, parser, isTopLevelHandler);
    this.strage = strage;
  }

  public void xStartElement(String uri, String localName, String qName, Attributes attrs)
    throws SAXException
  {
    XMLTag t = new XMLTag(uri, localName);
    XSAXDefaultHandler h = null;
    if (t.getURI().equals("http://www.infosharp.org/misp")) {
      if (t.getLocalName().equals("DescribeFeatureType")) {
        h = new DescribeFeatureTypeHandler(getOutputStream(), getParser(), isTopLevelHandler(), strage);
      }
      else if (t.getLocalName().equals("GetFeature")) {
        h = new GetFeatureHandler(getOutputStream(), getParser(), isTopLevelHandler(), strage);
      }
      else if (t.getLocalName().equals("RegisterFeatureType")) {
        h = new RegisterFeatureTypeHandler(getOutputStream(), getParser(), isTopLevelHandler(), strage);
      }
      else if (t.getLocalName().equals("Transaction")) {
        h = new TransactionHandler(getOutputStream(), getParser(), isTopLevelHandler(), strage);
      }
      else if (t.getLocalName().equals("GetCapabilities") && getCurrentLevel() == 1) {
        return;
      }
    }
    if (h == null) {
      SAXParseException e = new SAXParseException("unknown tag " + t + ".", getLocator());
      // The fault is written before the throw, as the throw ends the parse.
      new SOAPFaultDocumentBuilder(e).print(getOutputStream());
      throw e;
    }
    super.setContentHandlerDelegator(h, uri, localName, qName, attrs);
  }

  /**
   * The end of GetCapabilities, the only request answered here: the registered feature elements.
   */
  public void xEndElement(String uri, String localName, String qName)
    throws SAXException
  {
    List<ElementName> elements = null;
    try {
      elements = strage.getElementList();
    }
    catch(StrageException e) {
      // A storage failure becomes a fault with the current locator and the cause kept.
      SAXParseException se = new SAXParseException(e.getMessage(), getLocator(), e);
      new SOAPFaultDocumentBuilder(se).print(getOutputStream());
      throw se;
    }
    PrintWriter out = getPrintWriter();
    out.println("<GetCapabilitiesResponse xmlns=\"http://www.infosharp.org/misp\">");
    out.println("  <FeatureTypeList>");
    // Each registered element gives one FeatureType with its namespace and local name, both
    // escaped.
    for (ElementName e : elements) {
      out.println("    <FeatureType>");
      out.println("      <Namespace>" + escape(e.getNamespace()) + "</Namespace>");
      out.println("      <Name>" + escape(e.getLocalName()) + "</Name>");
      out.println("    </FeatureType>");
    }
    out.println("  </FeatureTypeList>");
    out.println("</GetCapabilitiesResponse>");
    out.flush();
  }

  /**
   * Escapes & before <, so the &lt; just produced is not escaped again: a<b&c gives a&lt;b&amp;c.
   * Only these two characters are replaced.
   */
  static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;");
  }
}
