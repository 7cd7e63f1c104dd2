/*
 * Turns a SAXParseException into a SOAP fault document. newDocument builds an Envelope, Body and
 * Fault holding a Server fault code, the exception message as faultstring, and a ParseError detail
 * with line, column and message. print serializes that DOM to a stream and rethrows any build or
 * write failure as a SAXException. The exception is kept from construction and read only when
 * newDocument runs.
 */
package tellevia.wfs;

import tellevia.xml.util.DOMDocumentFactory;
import tellevia.xml.util.XMLFormatConverter;

import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SOAPFaultDocumentBuilder
{
  private SAXParseException exception;

  public SOAPFaultDocumentBuilder(SAXParseException exception)
  {
    this.exception = exception;
  }

  /**
   * Writes the fault document to out. A failure to build or write it is thrown as a SAXException.
   */
  public void print(OutputStream out)
    throws SAXException
  {
    try {
      XMLFormatConverter.print(newDocument(), out);
    }
    catch(ParserConfigurationException pe) {
      throw new SAXException(pe);
    }
    catch(TransformerException te) {
      throw new SAXException(te);
    }
  }

  /**
   * Each call makes a new document; envelope elements use the SOAP_ENV prefix in the SOAP envelope
   * namespace, while ParseError and Message use the error namespace.
   */
  public Document newDocument()
    throws ParserConfigurationException
  {
    Document doc = tellevia.xml.util.DOMDocumentFactory.create();

    Element envelope = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP_ENV:Envelope");
    doc.appendChild(envelope);

    Element body = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP_ENV:Body");
    envelope.appendChild(body);

    Element fault = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP_ENV:Fault");
    body.appendChild(fault);

    Element faultcode = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP_ENV:faultcode");
    fault.appendChild(faultcode);
    // The fault code is Server whatever the exception was.
    faultcode.appendChild(doc.createTextNode("SOAP_ENV:Server"));

    Element faultstring = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP_ENV:faultstring");
    fault.appendChild(faultstring);
    faultstring.appendChild(doc.createTextNode(exception.getMessage()));

    Element detail = doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP_ENV:detail");
    fault.appendChild(detail);   

    Element parseError = doc.createElementNS("http://www.infosharp.org/misp/error", "ParseError");
    detail.appendChild(parseError);
    // Line and column come from the exception's locator data; SAX gives -1 when they are unknown,
    // and that value is written as it is.
    parseError.setAttribute("line",   Integer.toString(exception.getLineNumber()));
    parseError.setAttribute("column", Integer.toString(exception.getColumnNumber()));

    Element mes = doc.createElementNS("http://www.infosharp.org/misp/error", "Message");
    Text errorMessageNode = doc.createTextNode(exception.getMessage());
    mes.appendChild(errorMessageNode);
    parseError.appendChild(mes);

    return doc;
  }
}
