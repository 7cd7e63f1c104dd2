/*
 * Reads a csvcfg file into a MispSchemaCx and generates XSLT stylesheets from it. Loading parses
 * the csvcfg, loads the XML Schema it names through MispSchemaXml, adds one column per cx:column
 * and validates every column. The three create methods each open the stylesheet file, write the
 * shared writeHeader namespace setup and then their templates, and close the file. Column
 * positions tie the stylesheets together: the CSV-to-XML stylesheet picks values by csvx:column
 * pos, and the reply-to-CSV stylesheet writes pos as the 1-based column order, so both sides agree
 * on which value sits in which column.
 */
package tellevia.bus.processor.csv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tellevia.bus.processor.csv.MispSchema.MispSchemaAttribute;
import tellevia.bus.processor.csv.MispSchema.MispSchemaComplexType;
import tellevia.bus.processor.csv.MispSchema.MispSchemaElement;
import tellevia.bus.processor.csv.MispSchemaCx.MispSchemaCxColumn;

/**
 * csvcfgファイル(CSV列とFeatureのxpathの対応)の読み込みと、それに基づくXSLTの生成を行うクラス
 *
 * The csvcfg file names the feature type's XML Schema (relative to the csvcfg file) and lists
 * the CSV columns in order, each with the xpath of its value below the feature element:
 * <pre>
 * &lt;cx:csvcfg xmlns:cx="http://staff.research.example/standard/2005/CsvXml" schema="road.xsd"&gt;
 *   &lt;cx:column name="name" xpath="name"/&gt;
 *   &lt;cx:column name="width" xpath="size/width"/&gt;
 *   &lt;cx:column name="alias1" xpath="alias[1]"/&gt;
 * &lt;/cx:csvcfg&gt;
 * </pre>
 */
public class MispSchemaCxXml {

	public MispSchemaCx loadSchemaCxFromXml(String path) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// Namespace awareness is needed because the root and the columns are matched by
			// namespace URI and local name; any parse or configuration failure becomes an
			// IOException that names the file.
			root = f.newDocumentBuilder().parse(new File(path)).getDocumentElement();
		} catch (Exception e) {
			throw new IOException(path + ": " + e.getMessage());
		}
		if (!Const.NS_CX_URI.equals(root.getNamespaceURI()) || !root.getLocalName().equals("csvcfg")) {
			throw new IOException(path + ": not a csvcfg file");
		}
		MispSchemaXml schemaXml = new MispSchemaXml();
		MispSchema schema = schemaXml.loadSchemaFromXml(
				new File(new File(path).getAbsoluteFile().getParentFile(), root.getAttribute("schema")).getPath());
		if (schema == null) {
			throw new IOException(schemaXml.getLastError());
		}
		MispSchemaCx cx = new MispSchemaCx(schema);
		// Finds column elements at any depth in document order; the test shows that order becoming
		// the header order (#width,name,alias1,alias2).
		NodeList columns = root.getElementsByTagNameNS(Const.NS_CX_URI, "column");
		for (int i = 0; i < columns.getLength(); i++) {
			MispSchemaCxColumn column = cx.addCxColumn(-1);
			column.setName(((Element)columns.item(i)).getAttribute("name"));
			column.setXpath(((Element)columns.item(i)).getAttribute("xpath"));
		}
		// Validation runs only after every column has been added; the first non-empty error aborts
		// loading, with the column name in the message.
		for (int i = 0; i < cx.getCxColumnSize(); i++) {
			String error = cx.getCxColumn(i).validate(true);
			if (error.length() > 0) {
				throw new IOException(path + ": column " + cx.getCxColumn(i).getName() + ": " + error);
			}
		}
		return cx;
	}

	/**
	 * The stylesheet element. Feature elements are written in the default namespace (the target
	 * namespace) and selected through the prefix __tns__; of the schema's own prefixes only misp and
	 * gml reach the output.
	 */
	private static void writeHeader(Writer w, MispSchemaCx cx, String xsltEncoding, String method, String outputEncoding)
			throws IOException {
		MispSchema schema = cx.getSchema();
		// LinkedHashMap keeps the declarations in insertion order; because of the containsKey
		// check below, the four fixed prefixes win over a schema namespace that uses the same
		// prefix.
		Map prefixes = new LinkedHashMap();
		prefixes.put(Const.NS_TNS_PRE, schema.getTargetNamespace());
		prefixes.put(Const.NS_MISP_PRE, Const.NS_MISP_URI);
		prefixes.put(Const.NS_GML_PRE, Const.NS_GML_URI);
		prefixes.put(Const.NS_CSVX_PRE, Const.NS_CSVX_URI);
		// The csvx and tns prefixes, plus every schema prefix added below, are listed in
		// exclude-result-prefixes so they aren't copied onto result elements.
		String excluded = Const.NS_CSVX_PRE + " " + Const.NS_TNS_PRE;
		for (int i = 0; i < schema.getNamespaceSize(); i++) {
			if (!prefixes.containsKey(schema.getNamespace(i).getPrefix())) {
				prefixes.put(schema.getNamespace(i).getPrefix(), schema.getNamespace(i).getUri());
				excluded += " " + schema.getNamespace(i).getPrefix();
			}
		}
		w.write("<?xml version=\"1.0\" encoding=\"" + xsltEncoding + "\"?>\n");
		w.write("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"" + Const.NS_XSL_URI + "\"");
		w.write(" xmlns=\"" + MispSchemaXml.escapeXmlString(schema.getTargetNamespace()) + "\"");
		for (Iterator it = prefixes.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			w.write(" xmlns:" + e.getKey() + "=\"" + MispSchemaXml.escapeXmlString((String)e.getValue()) + "\"");
		}
		w.write(" exclude-result-prefixes=\"" + excluded + "\">\n");
		// The method and outputEncoding strings go into xsl:output as they are, without escaping.
		w.write("<xsl:output method=\"" + method + "\" encoding=\"" + outputEncoding + "\"/>\n");
	}

	private static Writer open(String xsltPath, String xsltEncoding) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(xsltPath), xsltEncoding);
	}

	private static MispSchemaComplexType featureType(MispSchemaCx cx) {
		return cx.getSchema().findComplexTypeByName(cx.getSchema().getFeatureElement().getType());
	}

	private static String select(MispSchemaCxColumn column) {
		// Positions are 1-based: a column with index 0 selects pos='1', as createXml2CsvXslt
		// writes pos as its loop index plus one.
		return "csvx:column[@pos='" + (column.getIndex() + 1) + "']";
	}

	/**
	 * Exact string match on the xpath, so "size/width" and "size/width[1]" are different columns;
	 * the first match wins and null means the item is skipped.
	 */
	private static MispSchemaCxColumn findColumn(MispSchemaCx cx, String xpath) {
		for (int i = 0; i < cx.getCxColumnSize(); i++) {
			if (cx.getCxColumn(i).getXpath().equals(xpath)) {
				return cx.getCxColumn(i);
			}
		}
		return null;
	}

	/**
	 * The content of an element of type ct at path (ending with "/" or empty), in schema order:
	 * attributes and elements that have a column, nested elements that hold one.
	 */
	private static void writeContent(Writer w, MispSchemaCx cx, MispSchemaComplexType ct, String path) throws IOException {
		// Attributes are written first because XSLT only lets xsl:attribute add to an element
		// before any child content. An attribute's column xpath is the path plus "@" plus its
		// name, for example "size/@unit".
		for (int i = 0; i < ct.getAttributeSize(); i++) {
			MispSchemaAttribute at = ct.getAttribute(i);
			MispSchemaCxColumn column = findColumn(cx, path + "@" + at.getName());
			if (column != null) {
				w.write("<xsl:attribute name=\"" + at.getName() + "\"><xsl:value-of select=\"" + select(column) + "\"/></xsl:attribute>\n");
			}
		}
		for (int i = 0; i < ct.getElementSize(); i++) {
			MispSchemaElement em = ct.getElement(i);
			String tag = em.getName();
			MispSchemaComplexType child = em.findComplexType();
			// A complex child element is written once, and only if some column's xpath lies below
			// it. For column "size/width", size matches the prefix "size/", and the recursive call
			// with path "size/" then finds width. A complex element that no column reaches
			// produces nothing.
			if (child != null) {
				for (int j = 0; j < cx.getCxColumnSize(); j++) {
					if (cx.getCxColumn(j).getXpath().startsWith(path + em.getName() + "/")) {
						w.write("<" + tag + ">\n");
						writeContent(w, cx, child, path + em.getName() + "/");
						w.write("</" + tag + ">\n");
						break;
					}
				}
				// A complex element never takes a value directly, even when a column names it with
				// no step below.
				continue;
			}
			for (int j = 0; j < cx.getCxColumnSize(); j++) {
				MispSchemaCxColumn column = cx.getCxColumn(j);
				String xpath = column.getXpath();
				// Matches the plain name or name[n]; Pattern.quote keeps characters such as '.' in
				// names literal. One element is written per matching column in csvcfg order, not
				// in n order: columns alias[1] (pos 3) and alias[2] (pos 4) give two <alias>
				// elements, and an empty pos 4 gives <alias/>.
				if (xpath.equals(path + em.getName()) || xpath.matches(java.util.regex.Pattern.quote(path + em.getName()) + "\\[[0-9]+\\]")) {
					w.write("<" + tag + "><xsl:value-of select=\"" + select(column) + "\"/></" + tag + ">\n");
				}
			}
		}
	}

	/**
	 * CSVX (CSVFileReader's csvx:data/csvx:row/csvx:column) to misp:Transaction/misp:Insert, one
	 * feature a row.
	 */
	public void createXsltCsv2Xml(MispSchemaCx cx, String xsltPath, String xsltEncoding, String outputEncoding) throws IOException {
		Writer w = open(xsltPath, xsltEncoding);
		writeHeader(w, cx, xsltEncoding, "xml", outputEncoding);
		String feature = cx.getSchema().getFeatureElement().getName();
		// One template for the document root wraps every row in a single Transaction and Insert.
		w.write("<xsl:template match=\"/\">\n<misp:Transaction><misp:Insert>\n");
		// Each csvx:row becomes one feature element; the row's count attribute isn't read.
		w.write("<xsl:for-each select=\"csvx:data/csvx:row\">\n<" + feature + ">\n");
		writeContent(w, cx, featureType(cx), "");
		w.write("</" + feature + ">\n</xsl:for-each>\n</misp:Insert></misp:Transaction>\n</xsl:template>\n</xsl:stylesheet>\n");
		w.close();
	}

	/**
	 * A copy without the elements that hold neither text nor attributes (the empty CSV cells).
	 */
	public void createXsltDeleteNullTag(MispSchemaCx cx, String xsltPath, String xsltEncoding, String outputEncoding) throws IOException {
		Writer w = open(xsltPath, xsltEncoding);
		writeHeader(w, cx, xsltEncoding, "xml", outputEncoding);
		w.write("<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>\n");
		// An element is dropped with its whole subtree when its string value is empty after
		// normalize-space and no attribute sits on it or below it. Whitespace-only text counts as
		// empty. This rule's default priority (0.5) beats the copy rule's @*|node() (-0.5), so it
		// takes precedence. In the test, <alias/> goes and <alias>M1</alias> stays.
		w.write("<xsl:template match=\"*[normalize-space(.)='' and not(descendant-or-self::*/@*)]\"/>\n</xsl:stylesheet>\n");
		w.close();
	}

	/**
	 * Walks the feature type along the xpath steps, dropping a trailing [n] from each step and
	 * taking the first element findElements returns. Only the last step's element type decides the
	 * result: true when it is geometryPropertyType. A step that isn't found, or a chain that
	 * reaches a null type, gives false.
	 */
	private static boolean isGeometry(MispSchemaCx cx, String[] steps) {
		MispSchemaComplexType ct = featureType(cx);
		for (int i = 0; i < steps.length && ct != null; i++) {
			Object[] elements = ct.findElements(steps[i].replaceAll("\\[[0-9]+\\]$", ""));
			if (elements.length == 0) {
				return false;
			}
			MispSchemaElement em = (MispSchemaElement)elements[0];
			if (i == steps.length - 1) {
				return em.getType().equals("geometryPropertyType");
			}
			ct = em.findComplexType();
		}
		return false;
	}

	/**
	 * A GetFeature reply to CSVX, one csvx:row a feature with its columns in csvcfg order.
	 */
	public void createXml2CsvXslt(MispSchemaCx cx, String xsltPath, String xsltEncoding, String outputEncoding) throws IOException {
		Writer w = open(xsltPath, xsltEncoding);
		writeHeader(w, cx, xsltEncoding, "xml", outputEncoding);
		w.write("<xsl:template match=\"/\">\n<csvx:data>\n");
		// Only features in the target namespace (bound to the tns prefix in the header) directly
		// under a gml:featureMember at any depth are selected.
		w.write("<xsl:for-each select=\"//gml:featureMember/" + Const.NS_TNS_PRE + ":" + cx.getSchema().getFeatureElement().getName() + "\">\n");
		// position() counts the selected features from 1, so count numbers the rows in reply
		// order.
		w.write("<csvx:row count=\"{position()}\">\n");
		for (int i = 0; i < cx.getCxColumnSize(); i++) {
			MispSchemaCxColumn column = cx.getCxColumn(i);
			StringBuffer path = new StringBuffer();
			String[] steps = column.getXpath().split("/");
			for (int j = 0; j < steps.length; j++) {
				path.append(j > 0 ? "/" : "");
				// Each step gets the tns prefix unless it is an attribute step or already carries
				// a prefix; unprefixed attributes are in no namespace in XPath, so they must stay
				// bare. "size/width" becomes the tns prefix plus ":size/" plus the tns prefix plus
				// ":width", and "alias[1]" keeps its predicate after the prefix.
				path.append(steps[j].startsWith("@") || steps[j].indexOf(':') > 0 ? "" : Const.NS_TNS_PRE + ":").append(steps[j]);
			}
			// a geometry, written as WKT by BuiltinFilter, comes with the reply's indentation
			String value = isGeometry(cx, steps) ? "normalize-space(" + path + ")" : path.toString();
			// pos is the csvcfg order plus one and the column name is escaped for the attribute;
			// the value expression is inserted as built.
			w.write("<csvx:column pos=\"" + (i + 1) + "\" name=\"" + MispSchemaXml.escapeXmlString(column.getName())
					+ "\"><xsl:value-of select=\"" + value + "\"/></csvx:column>\n");
		}
		w.write("</csvx:row>\n</xsl:for-each>\n</csvx:data>\n</xsl:template>\n</xsl:stylesheet>\n");
		w.close();
	}
}
