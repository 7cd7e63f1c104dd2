/*
 * Converts a MispSchema to and from XML Schema text. saveSchemaToXml writes the xsd:schema element
 * with the target namespace as its default namespace and its prefix declarations, followed by the
 * annotation, imports, root elements and complex types, mapping model type names through
 * toXsdType. loadSchemaFromXml parses namespace-aware, checks the root, and loadSchema reads the
 * top-level XSD children in document order, turning the first xsd:element into the feature
 * element; toModelType reverses the type mapping by resolving each type's prefix to its namespace
 * URI. escapeXmlString is also used by MispSchemaCxXml for the stylesheets it writes.
 */
package tellevia.bus.processor.csv;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tellevia.bus.processor.csv.MispSchema.MispSchemaAttribute;
import tellevia.bus.processor.csv.MispSchema.MispSchemaComplexType;
import tellevia.bus.processor.csv.MispSchema.MispSchemaElement;
import tellevia.bus.processor.csv.MispSchema.MispSchemaImport;
import tellevia.bus.processor.csv.MispSchema.MispSchemaNamespace;

/**
 * MispSchemaとXML Schemaファイルの相互変換を行うクラス
 *
 * The XML Schema has the target namespace as its default namespace, so complexTypes are named
 * without a prefix; built-in types are xsd types (geometryPropertyType and TimePositionType are
 * gml types); an imported type keeps its prefix. The schema id is the misp:id attribute.
 */
public class MispSchemaXml {

	/**
	 * Set only on failure and never reset, so read it right after a null or false return.
	 */
	private String lastError = "";

	public String getLastError() {
		return lastError;
	}

	/**
	 * Escapes all five predefined XML entities, so the result fits in text content and in single-
	 * or double-quoted attribute values; a<"b" becomes a&lt;&quot;b&quot;.
	 */
	public static String escapeXmlString(String val) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < val.length(); i++) {
			char c = val.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&apos;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * XML Schemaの型名を返す
	 */
	private static String toXsdType(String type) {
		// Built-in names map to the xsd prefix, except the two gml types; geometryPropertyType
		// becomes GeometryPropertyType with a capital G. Any other name stays unchanged: an
		// unprefixed name resolves to the default namespace, that is, the target namespace, and an
		// imported type keeps its prefix.
		if (MispSchemaBuiltIn.isBuiltinElementType(type) || MispSchemaBuiltIn.isBuiltinAttributeType(type)) {
			if (type.equals("geometryPropertyType")) {
				return Const.NS_GML_PRE + ":GeometryPropertyType";
			}
			if (type.equals("TimePositionType")) {
				return Const.NS_GML_PRE + ":TimePositionType";
			}
			return Const.NS_XSD_PRE + ":" + type;
		}
		return type;
	}

	/**
	 * The leading space lets attribute strings be appended one after another straight into a tag.
	 */
	private static String attr(String name, String value) {
		return " " + name + "=\"" + escapeXmlString(value) + "\"";
	}

	public boolean saveSchemaToXml(MispSchema schema, OutputStream os, String encoding) {
		try {
			// The writer is only flushed, never closed, so the caller keeps ownership of os and
			// must close it.
			Writer w = new OutputStreamWriter(os, encoding);
			// The xsd entry comes first; a schema namespace with an already-used prefix replaces
			// that URI in place. misp and gml are added only when the schema lacks those prefixes,
			// so the schema's own binding for them is kept.
			Map prefixes = new LinkedHashMap();
			prefixes.put(Const.NS_XSD_PRE, Const.NS_XSD_URI);
			for (int i = 0; i < schema.getNamespaceSize(); i++) {
				prefixes.put(schema.getNamespace(i).getPrefix(), schema.getNamespace(i).getUri());
			}
			if (!prefixes.containsKey(Const.NS_MISP_PRE)) {
				prefixes.put(Const.NS_MISP_PRE, Const.NS_MISP_URI);
			}
			if (!prefixes.containsKey(Const.NS_GML_PRE)) {
				prefixes.put(Const.NS_GML_PRE, Const.NS_GML_URI);
			}

			w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
			w.write("<xsd:schema" + attr("xmlns", schema.getTargetNamespace()));
			for (Iterator it = prefixes.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry)it.next();
				w.write(attr("xmlns:" + e.getKey(), (String)e.getValue()));
			}
			// The misp:id attribute relies on the misp prefix, which the block above always
			// declares.
			w.write(attr("targetNamespace", schema.getTargetNamespace()) + attr("misp:id", schema.getId()) + ">\n");
			if (schema.getAnnotation().length() > 0) {
				w.write("  <xsd:annotation><xsd:documentation>" + escapeXmlString(schema.getAnnotation())
						+ "</xsd:documentation></xsd:annotation>\n");
			}
			for (int i = 0; i < schema.getImportSize(); i++) {
				MispSchemaImport im = schema.getImport(i);
				// schemaLocation is omitted when empty; loading reads a missing attribute back as
				// "", so an empty location round-trips.
				w.write("  <xsd:import" + attr("namespace", im.getUri())
						+ (im.getLocation().length() > 0 ? attr("schemaLocation", im.getLocation()) : "") + "/>\n");
			}
			for (int i = 0; i < schema.getRootElementSize(); i++) {
				MispSchemaElement em = schema.getRootElement(i);
				// Root elements keep their order, which matters because loading treats the first
				// top-level xsd:element as the feature element.
				w.write("  <xsd:element" + attr("name", em.getName()) + attr("type", toXsdType(em.getType())) + "/>\n");
			}
			for (int i = 0; i < schema.getComplexTypeSize(); i++) {
				MispSchemaComplexType ct = schema.getComplexType(i);
				String indent = "    ";
				w.write("  <xsd:complexType" + attr("name", ct.getName()) + ">\n");
				// A non-empty extension wraps the sequence and the attributes in complexContent
				// and extension, and deepens the indent for the lines inside.
				if (ct.getExtension().length() > 0) {
					w.write("    <xsd:complexContent>\n      <xsd:extension" + attr("base", ct.getExtension()) + ">\n");
					indent = "        ";
				}
				w.write(indent + "<xsd:sequence>\n");
				for (int j = 0; j < ct.getElementSize(); j++) {
					MispSchemaElement em = ct.getElement(j);
					// minOccurs and maxOccurs are omitted when "1", which is the XML Schema
					// default; loading fills absent values back in as "1".
					w.write(indent + "  <xsd:element" + attr("name", em.getName()) + attr("type", toXsdType(em.getType()))
							+ (em.getMinOccurs().equals("1") ? "" : attr("minOccurs", em.getMinOccurs()))
							+ (em.getMaxOccurs().equals("1") ? "" : attr("maxOccurs", em.getMaxOccurs())) + "/>\n");
				}
				w.write(indent + "</xsd:sequence>\n");
				// Attributes follow the sequence, as the XML Schema content model requires.
				for (int j = 0; j < ct.getAttributeSize(); j++) {
					MispSchemaAttribute at = ct.getAttribute(j);
					w.write(indent + "<xsd:attribute" + attr("name", at.getName()) + attr("type", toXsdType(at.getType())) + "/>\n");
				}
				if (ct.getExtension().length() > 0) {
					w.write("      </xsd:extension>\n    </xsd:complexContent>\n");
				}
				w.write("  </xsd:complexType>\n");
			}
			w.write("</xsd:schema>\n");
			w.flush();
			return true;
		} catch (IOException e) {
			lastError = e.getMessage();
			return false;
		}
	}

	/**
	 * @return null when the file can't be read as an XML Schema (see getLastError)
	 */
	public MispSchema loadSchemaFromXml(String path) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element root = f.newDocumentBuilder().parse(new File(path)).getDocumentElement();
			// A well-formed file whose root isn't xsd:schema (the test uses <list/>) is refused
			// with a message naming the path.
			if (!Const.NS_XSD_URI.equals(root.getNamespaceURI()) || !root.getLocalName().equals("schema")) {
				lastError = path + " is not an XML Schema";
				return null;
			}
			return loadSchema(root);
		} catch (Exception e) {
			lastError = e.getMessage();
			return null;
		}
	}

	private MispSchema loadSchema(Element root) {
		MispSchema schema = new MispSchema();
		// Prefers the id attribute in the misp namespace, falls back to an unqualified id, and
		// gives "" when neither is present.
		schema.setId(root.hasAttributeNS(Const.NS_MISP_URI, "id") ? root.getAttributeNS(Const.NS_MISP_URI, "id") : root.getAttribute("id"));
		schema.setTargetNamespace(root.getAttribute("targetNamespace"));
		NamedNodeMap attrs = root.getAttributes();
		// Takes each xmlns:prefix declaration on the root element only, skipping the XSD and XLink
		// URIs. The default xmlns attribute has no prefix and is not taken, and the XSD prefix
		// needs no entry because saving always declares it.
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr)attrs.item(i);
			if (Const.NS_XMLNS_PRE.equals(a.getPrefix()) && !a.getValue().equals(Const.NS_XSD_URI)
					&& !a.getValue().equals(Const.NS_XLINK_URI)) {
				MispSchemaNamespace ns = schema.addNamespace();
				ns.setPrefix(a.getLocalName());
				ns.setUri(a.getValue());
			}
		}
		// The first top-level xsd:element becomes the feature element; every later one is added as
		// another root element.
		boolean feature = true;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text, comments and elements outside the XSD namespace are ignored.
			if (!(n instanceof Element) || !Const.NS_XSD_URI.equals(n.getNamespaceURI())) {
				continue;
			}
			Element e = (Element)n;
			if (e.getLocalName().equals("annotation")) {
				// The annotation is the trimmed text of the whole annotation element, including
				// every documentation child.
				schema.setAnnotation(e.getTextContent().trim());
			} else if (e.getLocalName().equals("import")) {
				MispSchemaImport im = schema.addImport();
				im.setUri(e.getAttribute("namespace"));
				im.setLocation(e.getAttribute("schemaLocation"));
			} else if (e.getLocalName().equals("element")) {
				MispSchemaElement em = feature ? schema.getFeatureElement() : schema.addRootElement();
				feature = false;
				em.setName(e.getAttribute("name"));
				em.setType(toModelType(e, schema));
			} else if (e.getLocalName().equals("complexType")) {
				MispSchemaComplexType ct = schema.addComplexType();
				ct.setName(e.getAttribute("name"));
				// descendants searches the whole complexType subtree: the first xsd:extension
				// anywhere supplies the base, and elements and attributes at any depth, such as
				// those in nested anonymous types, are added flat to this one type in document
				// order.
				List extension = descendants(e, "extension");
				if (!extension.isEmpty()) {
					ct.setExtension(((Element)extension.get(0)).getAttribute("base"));
				}
				for (Iterator it = descendants(e, "element").iterator(); it.hasNext();) {
					Element c = (Element)it.next();
					MispSchemaElement em = ct.addElement(-1);
					em.setName(c.getAttribute("name"));
					em.setType(toModelType(c, schema));
					em.setMinOccurs(c.hasAttribute("minOccurs") ? c.getAttribute("minOccurs") : "1");
					em.setMaxOccurs(c.hasAttribute("maxOccurs") ? c.getAttribute("maxOccurs") : "1");
				}
				for (Iterator it = descendants(e, "attribute").iterator(); it.hasNext();) {
					Element c = (Element)it.next();
					MispSchemaAttribute at = ct.addAttribute(-1);
					at.setName(c.getAttribute("name"));
					at.setType(toModelType(c, schema));
				}
			}
		}
		return schema;
	}

	/**
	 * Copies the live NodeList into a List, in document order.
	 */
	private static List descendants(Element e, String localName) {
		List ret = new java.util.ArrayList();
		NodeList list = e.getElementsByTagNameNS(Const.NS_XSD_URI, localName);
		for (int i = 0; i < list.getLength(); i++) {
			ret.add(list.item(i));
		}
		return ret;
	}

	/**
	 * The type attribute of e as MispSchema names it.
	 */
	private static String toModelType(Element e, MispSchema schema) {
		// The type is split at the first colon, and an unprefixed type resolves through
		// lookupNamespaceURI(null) to the default namespace. Results: "xsd:string" gives "string";
		// a gml GeometryPropertyType in any case gives "geometryPropertyType"; a gml
		// TimePositionType keeps its local name; a type in the target namespace such as RoadType
		// gives its local name; anything else, such as gml:AbstractFeatureType, keeps its prefix.
		// A missing type attribute gives "".
		String type = e.getAttribute("type");
		int colon = type.indexOf(':');
		String local = type.substring(colon + 1);
		String uri = e.lookupNamespaceURI(colon < 0 ? null : type.substring(0, colon));
		if (Const.NS_XSD_URI.equals(uri)) {
			return local;
		}
		if (Const.NS_GML_URI.equals(uri) && local.equalsIgnoreCase("GeometryPropertyType")) {
			return "geometryPropertyType";
		}
		if (Const.NS_GML_URI.equals(uri) && local.equals("TimePositionType")) {
			return local;
		}
		if (schema.getTargetNamespace().equals(uri)) {
			return local;
		}
		return type;
	}
}
