/*
 * Parses one request stream with a namespace-aware SAX parser driven by a SOAPHandler, which
 * writes the response to the output stream as events arrive. Failures while setting up the parser
 * become a FatalException. Parse and handler failures after setup are logged to standard error and
 * not rethrown; any output the client sees for them comes from the handlers.
 */
package tellevia.wfs;

import tellevia.strage_manager.StrageManager;
import tellevia.util.CloseIgnoreInputStream;
import tellevia.util.FatalException;
import tellevia.xml.handler.XSAXDefaultHandler;
import tellevia.xml.util.EndOfDocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class SOAPWFSProcessor
{
  private String  debugTag = "";

  public void setDebugTag(String debugTag)
  {
    this.debugTag = debugTag;
  }

  public void process(InputStream in, OutputStream out, StrageManager strage)
    throws FatalException
  {
    System.err.println("debugTag = [" + debugTag + "]");
    SAXParserFactory f;
    XMLReader parser;
    f = SAXParserFactory.newInstance();
    f.setNamespaceAware(true);
    try {
      // do not resolve external entities from request documents
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      parser = f.newSAXParser().getXMLReader(); 
      
      XSAXDefaultHandler h = new SOAPHandler(out, parser, true, strage);
      // Paired with the EndOfDocumentException catch below, which treats that exception as normal
      // completion.
      h.setThrowEODWithEndOfTopLevelElement(true);
      parser.setContentHandler(h);
      parser.setErrorHandler(h);
    }
    catch(javax.xml.parsers.ParserConfigurationException e) {
      throw new FatalException("Can't create SAX parser", e);
    }
    catch(org.xml.sax.SAXException e) {
      throw new FatalException("Can't create SAX parser", e);
    }


    try{
      PrintWriter w = new PrintWriter(out);
      System.err.println("parse start");
      try {
        parser.parse(new InputSource(new tellevia.util.CloseIgnoreInputStream(in)));
      }
      catch(EndOfDocumentException e) {
        System.err.println("end of document");
      }
      System.err.println("parse succeeded");
      w.flush();
      out.flush();
    }
    catch(org.xml.sax.SAXParseException e) {
      System.err.println("parse failed");
      // The message goes to standard error, not to the client stream.
      notifyParseError(System.err, e.getMessage());
    }
    catch(org.xml.sax.SAXException e) { // handler thrown Exception
      System.err.println("parse failed");
      notifyParseError(System.err, e.getMessage());
    }
    catch(IOException e) {
      e.printStackTrace();
    }
  }
  

  private static void notifyParseError(OutputStream out, String errorMessage)
  {
    PrintWriter w = new PrintWriter(out);
    w.println("xml parse error: " + errorMessage);
    w.flush();
    try{
      out.flush();
    }
    catch(IOException e) {
      e.printStackTrace();
    }
  }  
}// end class
