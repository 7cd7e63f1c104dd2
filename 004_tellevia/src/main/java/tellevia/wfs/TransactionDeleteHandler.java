/*
 * Handles a Delete request. The Delete element names the target element through its typeName
 * attribute and may set a mode, and the handler resolves that name to a registered type definition
 * through the storage manager. The single level-2 Filter is handed to a FilterHandler built with
 * that type. At the end of the sub-document, the filter's predicate drives deleteElement, with a
 * flag chosen by the mode, or restoreElement. Errors go to the observer passed in and are then
 * thrown; filter errors reach the same observer because this handler is the filter's observer.
 */
package tellevia.wfs;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.wfs.filter.FilterHandler;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.XSAXDefaultHandler;

import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class TransactionDeleteHandler extends XSAXDefaultHandler implements SAXExceptionObserver
{
  private StrageManager strage;
  private SAXExceptionObserver errorReceiver;
  private ElementName specifiedElement;
  private TypeDefinition specifiedElementType;
  /**
   * Stays PRESERVE when the mode attribute is absent.
   */
  private DeleteMode deleteMode;

  /**
   * PRESERVE calls deleteElement with true, OVERRIDE calls it with false, and RESTORE calls
   * restoreElement instead.
   */
  static private enum DeleteMode { PRESERVE, OVERRIDE, RESTORE };

  private tellevia.wfs.filter.FilterHandler filter;
  /**
   * Set on the first Filter; a second Filter is rejected, and xEndDocument fails if there was
   * none.
   */
  private boolean filterTagFound;



  public TransactionDeleteHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, StrageManager strage, SAXExceptionObserver errorReceiver)
  {
    super(out, parser, isTopLevelHandler);
    this.strage = strage;
    this.errorReceiver = errorReceiver;

    specifiedElement = null;
    specifiedElementType = null;
    deleteMode = DeleteMode.PRESERVE;
    filter = null;
    filterTagFound = false;
  }

  public void xStartElement(String uri, String localName, String qName, Attributes attrs)
    throws SAXException
  {
    assert super.getCurrentLevel() == 1 || super.getCurrentLevel() == 2;

    XMLTag t = new XMLTag(uri, localName);

    // Built up front because both levels report the same namespace error.
    SAXParseException mispNamespaceException = new SAXParseException(t.getLocalName() + " tag " + "should be in namespace " + "http://www.infosharp.org/misp", 
                                                                     super.getLocator()); 

    if (super.getCurrentLevel() == 1) {
      if (!t.getURI().equals("http://www.infosharp.org/misp")) {
        throwError(mispNamespaceException);
        throw mispNamespaceException;
      }

      // top level タグは<Delete>だけ
      if (!t.getLocalName().equals("Delete")) {
        throwError(new SAXParseException("unknown tag <" + t.getLocalName() + ">.", super.getLocator()));
      }
      // typeNameを取り出す
      String typeNameString = attrs.getValue("", "typeName");
      if (typeNameString == null) {
        throwError(new SAXParseException("typeName attribute not found in " + t.getLocalName() + " tag.", super.getLocator()));
      }
      try{
        specifiedElement = new ElementName(super.convertQNameStringToUniversalName(typeNameString));
      }
      catch(SAXException e) {
        // A failure to resolve the prefixed name is rethrown as a SAXParseException carrying the
        // current locator.
        throwError(new SAXParseException(e.getMessage(), super.getLocator()));
      }
      //typedefを取り出す
      tellevia.strage_manager.type_definition.TypeName elementTypeName = null;
      try {
        // A StrageException and a null result are reported with different messages; null means the
        // element has no registered type.
        elementTypeName = strage.getElementTypeName(specifiedElement);
      }
      catch(StrageException e) {
        throwError(new SAXParseException(e.getMessage(), super.getLocator(), e));
      }

      if (elementTypeName == null) {
        throwError(new SAXParseException("element " + specifiedElement.getLocalName() + " in namespace " + specifiedElement.getNamespace() + " not registerd", super.getLocator()));
      }

      try{
        specifiedElementType = strage.getTypeDefinition(elementTypeName);
      }
      catch(StrageException e) {
        // Any StrageException here is reported as the type not being registered, and the storage
        // message is dropped.
        throwError(new SAXParseException("type of element " + specifiedElement.getLocalName() + " in namespace " + specifiedElement.getNamespace() + " not registerd", super.getLocator()));
      }


      // 次に消す時のモードを取り出す
      String deleteModeString = attrs.getValue("", "mode");
      // Matching is exact and case-sensitive; any other value is rejected.
      if (deleteModeString != null) {
        if (deleteModeString.equals("preserve")) {
          deleteMode = DeleteMode.PRESERVE;
        }
        else if (deleteModeString.equals("override")) {
          deleteMode = DeleteMode.OVERRIDE;
        }
        else if (deleteModeString.equals("restore")) {
          deleteMode = DeleteMode.RESTORE;
        }
        else {
          throwError(new SAXParseException("mode attribute of Delele must be one of [preserve|override|restore]", super.getLocator()));
        }
      }
    }
    // level2はFilter ハンドルへ下投げする
    else if (super.getCurrentLevel() == 2) {
      if (!t.getURI().equals("http://www.infosharp.org/misp")) {
        throwError(mispNamespaceException);
        throw mispNamespaceException;
      }

      if (!t.getLocalName().equals("Filter")) {
        SAXParseException e = new SAXParseException("unexpected tag \"" + t.getLocalName() + 
                                                    "\" found, " + "expected was Filter tag.", 
                                                    super.getLocator());
              throwError(e);
      }
      if (filterTagFound) {
        SAXParseException e = new SAXParseException("Filter multiply specified", super.getLocator());
        throwError(e);
      }
      filterTagFound = true;
      // The Filter must follow a processed Delete element, because the filter is built from the
      // type definition resolved at level 1; this handler is passed as its observer.
      filter = 
        new tellevia.wfs.filter.FilterHandler(super.getOutputStream(), super.getParser(), 
                                            false, specifiedElementType, strage, this);
      super.setContentHandlerDelegator(filter, uri, localName, qName, attrs);
      return ;
    }
  }

  /**
   * The deletion runs only after the whole request has been read, using the filter's predicate;
   * without a Filter it fails before storage is touched.
   */
  public void xEndDocument()
    throws SAXException
  {
    if (!filterTagFound) {
      throwError(new SAXParseException("Filter tag not found", super.getLocator()));
    }

    try {
      if (deleteMode == DeleteMode.PRESERVE) {
        strage.deleteElement(specifiedElement, filter.getPredicate(), true);
      }
      else if (deleteMode == DeleteMode.OVERRIDE) {
        strage.deleteElement(specifiedElement, filter.getPredicate(), false);
      }
      else if (deleteMode == DeleteMode.RESTORE) {
        strage.restoreElement(specifiedElement, filter.getPredicate());
      }
    }
    catch (StrageException e) {
      throwError(new SAXParseException(e.getMessage(), super.getLocator()));
    }
  }

  public void notifyError(SAXParseException e)
    throws SAXException
  {
    errorReceiver.notifyError(e);
  }

  /**
   * Notifies the observer first, so the error is reported even though the throw ends parsing.
   */
  public void throwError(SAXParseException e)
    throws SAXException
  {
    notifyError(e);
    throw e;
  }
}
