package tellevia.wfs;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Receives the errors of a delegated handler, to report them in its own reply.
 */
public interface SAXExceptionObserver
{
  public void notifyError(SAXParseException e)
    throws SAXException;
}
