/*
 * Runs an XSLT stylesheet over an XML message payload and replaces the payload with a temp file
 * holding the result. process(Message) takes per-message overrides for stylesheet path, encoding,
 * indent and XML declaration, writes the last three into outputProperties, then calls transform.
 * transform picks transformSax or transformDom by comparing the java.version string. transformSax
 * compiles the stylesheet through a SAX TemplatesHandler and streams the input into a
 * TransformerHandler whose result feeds an Apache serializer. transformDom uses a plain
 * Transformer built from a StreamSource stylesheet. Stylesheet parameters come from parameterList
 * as name/value pairs.
 */
package tellevia.bus.processor.xslt;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XslTransformer implements Processor {
	private static Log log = LogFactory.getLog(XslTransformer.class);
	public static final String PROPS_XSLT_FILE = "xslttransformer.xslt.file";
	public static final String PROPS_XML_ENCODING = "xslttransformer.xml.encoding";
	public static final String PROPS_OMIT_XML_DECLARATION = "xslttransformer.omit.xml.declaration";
	public static final String PROPS_INDENT = "xslttransformer.indent";
	public static final String PROPS_FEATURE_NAMESAPCE = "xslttransformer.feature.namespace";
	public static final String PROPS_FEATURE_NAMESAPCE_PREFIXES = "xslttransformer.feature.namespace.prefixes";
	public static final String SAX_FEATURE_NAMESAPCE_URI = "http://xml.org/sax/features/namespaces";
	public static final String SAX_FEATURE_NAMESAPCE_PREFIX_URI = "http://xml.org/sax/features/namespace-prefixes";
	public static final String DEFAULT_XML_ENCODING = SystemProps.get(PROPS_XML_ENCODING, "UTF-8");
	public static final String DEFAULT_OMIT_XML_DECLARATION = SystemProps.get("xslttransformer.omit.xml.declaration", "no");
	public static final String DEFAULT_INDENT = SystemProps.get("xslttransformer.indent", "yes");
	private String xsltFile;
	/**
	 * Set only when the platform factory supports both SAXSource and SAXResult. Otherwise it stays
	 * null, and transformSax relies on it.
	 */
	private SAXTransformerFactory saxTransFactory;
	/**
	 * Starts from the serializer library's default properties for the "xml" method. Each process
	 * call overwrites the ENCODING, OMIT_XML_DECLARATION and INDENT keys from the fields or the
	 * message.
	 */
	private Properties outputProperties = OutputPropertiesFactory.getDefaultMethodProperties("xml");
	/**
	 * A flat list of alternating names and values. For example, ["lang","ja","mode","full"] sets
	 * the parameters lang=ja and mode=full.
	 */
	private List parameterList;
	private String xmlEncoding = DEFAULT_XML_ENCODING;
	private String omitXmlDeclaration = DEFAULT_OMIT_XML_DECLARATION;
	private String indent = DEFAULT_INDENT;
	private File workDir = new File(application.startup.SystemProps.get("system.work.path", "./work"));

	public XslTransformer() {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		if ((transformerFactory.getFeature(SAXSource.FEATURE)) && (transformerFactory.getFeature(SAXResult.FEATURE))) {
			saxTransFactory = (SAXTransformerFactory)transformerFactory;
		}
	}

	public void process(Message message) throws ProcessorException {
		if (message == null) {
			XslTransformerException e = new XslTransformerException("A message is null.");
			e.fillInStackTrace();
			throw e;
		}

		try {
			// Locals keep a message's overrides out of the fields; only outputProperties receives
			// them.
			String xsltFile = this.xsltFile;
			String xmlEncoding = this.xmlEncoding;
			String omitXmlDeclaration = this.omitXmlDeclaration;
			String indent = this.indent;

			// customize
			if (message.getProperties().containsKey(PROPS_XSLT_FILE)) {
				xsltFile = message.getProperties().getProperty(PROPS_XSLT_FILE);
			}

			if (message.getProperties().containsKey(PROPS_XML_ENCODING)) {
				xmlEncoding = message.getProperties().getProperty(PROPS_XML_ENCODING);
			}

			if (message.getProperties().containsKey(PROPS_INDENT)) {
				indent = message.getProperties().getProperty(PROPS_INDENT);
			}

			if (message.getProperties().containsKey(PROPS_OMIT_XML_DECLARATION)) {
				omitXmlDeclaration = message.getProperties().getProperty(PROPS_OMIT_XML_DECLARATION);
			}

			// set output properties
			outputProperties.setProperty(OutputKeys.ENCODING, xmlEncoding);
			outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration);
			outputProperties.setProperty(OutputKeys.INDENT, indent);

			// The result goes to a temp file in the work directory named with the class name as
			// prefix and ".xml" as suffix.
			File workFile = File.createTempFile(XslTransformer.class.getName(), ".xml", workDir);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(workFile));
			InputStream in = new BufferedInputStream(message.getPayload().getInputStream());

			// transform
			transform(xsltFile, in, out);
			// The output is closed before the payload is swapped, so buffered bytes are in the
			// file before it is attached.
			out.close();
			in.close();

			StandardPayload payload = new StandardPayload();
			payload.attach(workFile);
			message.setPayload(payload);
		} catch (Exception e) {
			// Any failure is rethrown as an XslTransformerException that carries only the original
			// message text.
			log.debug(e.getMessage(), e);
			XslTransformerException ex = new XslTransformerException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * 
	 * @param in InputStream. Input to be transformed
	 * @param out OutputStream. Output after transformation
	 * @throws ProcessorException
	 */
	public void process(InputStream in, OutputStream out) throws ProcessorException {
		// Uses only the instance fields and xsltFile, with no per-message overrides. The caller
		// owns both streams; they are not closed here.
		String xmlEncoding = this.xmlEncoding;
		String omitXmlDeclaration = this.omitXmlDeclaration;
		String indent = this.indent;

		outputProperties.setProperty(OutputKeys.ENCODING, xmlEncoding);
		outputProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration);
		outputProperties.setProperty(OutputKeys.INDENT, indent);
		transform(xsltFile, in, out);
	}

	/**
	 * 
	 * @param xsltFile String. XSLT file.
	 * @param in InputStream. Input to be transformed
	 * @param out OutputStream. Output after transformation
	 * @throws ProcessorException
	 */
	protected void transform(String xsltFile, InputStream in, OutputStream out) throws ProcessorException {
		String jdkVer = System.getProperty("java.version");
		// A plain string comparison: "1.8.0_292" compares greater than "1.5" at the third
		// character, so it takes the SAX path, while "1.4.2" takes the DOM path.
		boolean jdk15 = jdkVer.compareTo("1.5") >= 0;

		if (jdk15) {
			transformSax(xsltFile, in, out);
		} else {
			transformDom(xsltFile, in, out);
		}
	}

	/**
	 * 
	 * @param xsltFile String. XSLT file.
	 * @param in InputStream. Input to be transformed
	 * @param out OutputStream. Output after transformation
	 */
	protected void transformDom(String xsltFile, InputStream in, OutputStream out) {
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// Here xsltFile is passed as a system identifier, whereas transformSax opens it as a
			// file path with FileInputStream.
			Transformer transformer = tFactory.newTransformer(new StreamSource(xsltFile));
			Result result = new StreamResult(out);

			// Output properties go straight to the Transformer here; in transformSax they are
			// handed to the serializer instead.
			transformer.setOutputProperties(outputProperties);

			if (parameterList !=null) {
				// Steps by two through the name/value pairs described at the field.
				for (int cnt = 0; cnt < parameterList.size(); cnt +=2) {
					String name = (String)parameterList.get(cnt);
					String value = (String)parameterList.get(cnt+1);
					transformer.setParameter(name, value);
				}
			}

			// The input is read through a SAX reader that does not fetch external general or
			// parameter entities.
			XMLReader inputReader = XMLReaderFactory.createXMLReader();
			inputReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			inputReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			transformer.transform(new SAXSource(inputReader, new InputSource(in)), result);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 
	 * @param xsltFile String. XSLT file.
	 * @param in InputStream. Input to be transformed
	 * @param out OutputStream. Output after transformation
	 * @throws ProcessorException
	 */
	protected void transformSax(String xsltFile, InputStream in, OutputStream out) throws ProcessorException {
		try {
			TemplatesHandler templatesHandler = saxTransFactory.newTemplatesHandler();
			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(templatesHandler);

			// コンパイルXSLの生成
			InputStream xsltFileSource = new FileInputStream(xsltFile);
			try {
				// Parsing with templatesHandler as content handler builds the compiled Templates.
				// The finally block closes the stylesheet stream even when parsing fails.
				reader.parse(new InputSource(xsltFileSource));
			} finally {
				xsltFileSource.close();
			}
			Templates templates = templatesHandler.getTemplates();

			TransformerHandler handler = saxTransFactory.newTransformerHandler(templates);

			if (parameterList !=null) {
				for (int cnt = 0; cnt < parameterList.size(); cnt +=2) {
					String name = (String)parameterList.get(cnt);
					String value = (String)parameterList.get(cnt+1);
					handler.getTransformer().setParameter(name, value);
				}
			}

			// The same reader is reused for the input, so its content handler switches from
			// templatesHandler to handler only after the stylesheet is fully parsed. The
			// lexical-handler property passes comments and CDATA boundaries into the
			// transformation.
			reader.setContentHandler(handler);
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// The template's xsl:output (e.g. method="text") with the explicit settings laid over it;
			// the processor's own extension keys ("{uri}name") are left to the serializer's defaults.
			Properties xmlProps = new Properties();
			Properties templateProps = templates.getOutputProperties();
			for (String key : templateProps.stringPropertyNames()) {
				if (!key.startsWith("{")) {
					xmlProps.setProperty(key, templateProps.getProperty(key));
				}
			}
			// For example, a stylesheet declaring encoding="Shift_JIS" is still written in UTF-8
			// when outputProperties holds UTF-8.
			xmlProps.setProperty(OutputKeys.ENCODING, outputProperties.getProperty(OutputKeys.ENCODING));
			xmlProps.setProperty(OutputKeys.OMIT_XML_DECLARATION, outputProperties.getProperty(OutputKeys.OMIT_XML_DECLARATION));
			xmlProps.setProperty(OutputKeys.INDENT, outputProperties.getProperty(OutputKeys.INDENT));
			// The serializer writes straight to out. SAXResult wraps its content handler, so
			// transformation events reach the serializer without an intermediate tree.
			Serializer serializer = SerializerFactory.getSerializer(xmlProps);
			serializer.setOutputStream(out);
			Result result = new SAXResult(serializer.asContentHandler());
			handler.setResult(result);
			// Parsing the input drives the transformation, and all output is written during this
			// call.
			reader.parse(new InputSource(in));
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			ProcessorException exception = new XslTransformerException(e.getMessage());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	public String getXsltFile() {
		return xsltFile;
	}

	public void setXsltFile(String xsltFile) {
		this.xsltFile = xsltFile;
	}

	public Properties getOutputProperties() {
		return outputProperties;
	}

	/**
	 * A replacement set is used as given. process still overwrites its ENCODING,
	 * OMIT_XML_DECLARATION and INDENT keys on every call.
	 */
	public void setOutputProperties(Properties properties) {
		outputProperties = properties;
	}

	public String getIndent() {
		return indent;
	}

	public void setIndent(String indent) {
		this.indent = indent;
	}

	public String getOmitXmlDeclaration() {
		return omitXmlDeclaration;
	}

	public void setOmitXmlDeclaration(String omitXmlDeclaration) {
		this.omitXmlDeclaration = omitXmlDeclaration;
	}

	public String getXmlEncoding() {
		return xmlEncoding;
	}

	public void setXmlEncoding(String xmlEncoding) {
		this.xmlEncoding = xmlEncoding;
	}

	public List getParameterList() {
		return parameterList;
	}

	public void setParameterList(List parameterList) {
		this.parameterList = parameterList;
	}
}
