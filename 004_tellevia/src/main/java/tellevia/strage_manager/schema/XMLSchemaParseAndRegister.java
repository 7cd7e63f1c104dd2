/*
 * Reads one XML Schema, given as text or as a DOM root element, and records its named top-level
 * types and elements in a StrageManager. The root must carry a targetNamespace and a non-empty id
 * attribute in the misp namespace; both are kept in fields that can be read afterwards. Children
 * are first sorted into a type list and an element list, so all types are registered before any
 * element. Each type is parsed by XMLSchemaTypeParser and registered with the schema id, and each
 * element is then bound to a type name resolved through the prefix map. cacheUpdateOnly is passed
 * unchanged to every registration call.
 */
package tellevia.strage_manager.schema;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.xml.QName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;
import tellevia.xml.util.XMLFormatConverter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSchemaParseAndRegister {
  /**
   * Set by parseXMLSchemaDOMElement. Null until a schema has been parsed, and overwritten by each
   * later parse, even one that fails after the root checks.
   */
  private String targetNamespace;
  private String schemaID;

  public String getTargetNamespace() {
    return targetNamespace;
  }

  public String getSchemaID() {
    return schemaID;
  }

  /**
   * The prefix map comes from the root element alone, through ElementUtil, and type attributes are
   * resolved against it. XML parse errors arrive as TransformerException and are rethrown as
   * XMLSchemaParserException.
   */
  public void parseXMLSchemaString(String xmlSchemaString, StrageManager strage,
                               boolean cacheUpdateOnly)
                                       throws XMLSchemaParserException, StrageException {
    Document doc;
    try {
      doc = XMLFormatConverter.stringToDOMDocument(xmlSchemaString);
    } catch (TransformerException e) {
      throw new XMLSchemaParserException(e);
    }
    Element schemaElement = doc.getDocumentElement();
    PrefixMap prefixMap = new PrefixMap();
    ElementUtil.addPrefixMappingToPrefixMap(prefixMap, schemaElement);
    parseXMLSchemaDOMElement(schemaElement, prefixMap, strage, cacheUpdateOnly);
  }

  /**
   * When a DOM element is passed directly, the caller must supply a prefix map that binds every
   * prefix used in element type attributes.
   */
  public void parseXMLSchemaDOMElement(
      Element schemaElement, PrefixMap prefixMap, StrageManager strage,
                      boolean cacheUpdateOnly) throws XMLSchemaParserException, StrageException {
    System.err.println("========================");
    // A present but empty targetNamespace passes this check; only a missing attribute is rejected.
    if (!schemaElement.hasAttribute("targetNamespace")) {
      throw new XMLSchemaParserException("no targetNamespace in schema");
    }
    targetNamespace = schemaElement.getAttribute("targetNamespace");
    if (!schemaElement.hasAttributeNS("http://www.infosharp.org/misp", "id")) {
      throw new XMLSchemaParserException("\"id\" attribute in namespace "
                              + "http://www.infosharp.org/misp not found");
    }
    schemaID = schemaElement.getAttributeNS("http://www.infosharp.org/misp",
        "id");
    // Unlike targetNamespace, the id must also be non-empty.
    if (schemaID.length() == 0) {
      throw new XMLSchemaParserException("empty \"id\" attribute in "
          + "namespace http://www.infosharp.org/misp is not a valid id");
    }

    List<Element> topLevelTypeList = new ArrayList<Element>();
    List<Element> topLevelElementList = new ArrayList<Element>();
    // Every direct child must be in the XML Schema namespace. import children are ignored and
    // annotation children are validated. Any other local name, including a nested schema, stops
    // parsing with an exception.
    for (Element e: ElementUtil.getChildElements(schemaElement)) {
      if (e.getNamespaceURI() != null
          && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
        if (!"http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
          throw new XMLSchemaParserException("invalid XMLSchema element \""
              + e.getLocalName() + "\""
              + ", not in namespace " + "http://www.w3.org/2001/XMLSchema");
        } else if (e.getLocalName().equals("simpleType")
            || e.getLocalName().equals("complexType")) {
          topLevelTypeList.add(e);
        } else if (e.getLocalName().equals("element")) {
          topLevelElementList.add(e);
        } else if (e.getLocalName().equals("import")) {
          // imports are skipped
        } else if (e.getLocalName().equals("annotation")) {
          XMLSchemaTypeParser.checkAnnotation(e);
        } else if (e.getLocalName().equals("schema")) {
          throw new XMLSchemaParserException("unexpected \"schema\" element");
        } else {
          throw new XMLSchemaParserException("unexpected element " + "["
              + e.getLocalName() + "]");
        }
      } else {
        throw new XMLSchemaParserException("invalid XMLSchema element \""
            + e.getLocalName() + "\"" + ", not in namespace "
            + "http://www.w3.org/2001/XMLSchema");
      }
    }
    // Types are registered in reverse document order: children A, B, C are registered as C, B, A.
    // Registrations made before an exception are not undone here.
    for (int i = topLevelTypeList.size() - 1; i >= 0; i--) {
      Element e = topLevelTypeList.get(i);
      if (!e.hasAttribute("name")) {
        throw new XMLSchemaParserException("\"" + e.getLocalName() + "\""
            + " tag must have \"name\" attribute");
      }
      String name = e.getAttribute("name");
      TypeDefinition typeDefinition;
      try {
        typeDefinition
          = XMLSchemaTypeParser.parse(e, targetNamespace, prefixMap, strage);
      } catch (XMLSchemaParserException pe) {
        throw pe;
      }
       // The type is keyed by the schema's targetNamespace plus its name attribute.
       strage.registerTypeDefinition(
          new TypeName(targetNamespace, name), typeDefinition, schemaID,
                                cacheUpdateOnly);
    }
    for (Element e: topLevelElementList) {
      if (!e.hasAttribute("name")) {
        throw new XMLSchemaParserException("\"element\" tag must have " +
                                       "\"name\" attribute");
      }
      String name = e.getAttribute("name");
      if (!e.hasAttribute("type")) {
        throw new XMLSchemaParserException("\"element\" tag must have " +
                                       "\"type\" attribute");
      }
      // The type attribute is a qualified name such as gml:PointType. Its prefix is looked up in
      // the prefix map to find the namespace.
      QName typeQName = new QName(e.getAttribute("type"));
      if (!typeQName.isValid()) {
        throw new XMLSchemaParserException("invalid QName " + "["
            + typeQName.toString() + "]");
      }
      String typeNamespace = prefixMap.get(typeQName.getPrefix());
      // An unbound prefix is reported with an empty string in place of a null prefix.
      if (typeNamespace == null) {
        throw new XMLSchemaParserException("unbounded prefix" + " ["
            + (typeQName.getPrefix() != null ? typeQName.getPrefix() : "")
            + "] ");
      }
      try {
        // The element name takes the target namespace, while its type name takes the namespace
        // resolved from the prefix, and the two can differ.
        strage.registerElementDefinition(new ElementName(targetNamespace, name),
              new TypeName(typeNamespace, typeQName.getLocalName()),
                              cacheUpdateOnly);
      } catch (StrageException se) {
        throw se;
      }
    }
    System.err.println("========================");
  }
}
