package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 変換するXSLTのファイルを決定し、実際に変換する。
 */
public class CsvXsltGenerator implements Processor {
	
	/**
	 * Only used at debug level to log the exception that is wrapped and rethrown by process.
	 */
	private static Log log = LogFactory.getLog(CsvXsltGenerator.class);

	// --------------------------------------------------
	// pluggable properties
	// --------------------------------------------------
	
	/** The properties to specify desired a XSLT. */
	public static final String PROPS_XSLT_TYPE =
		"csvxsltgenerator.xslt.type";
	
	/** The properties to specify a XSLT for getFeature translation. */
	public static final String PROPS_XSLT_GETFEATURE_CSV_TEMPLATE =
		"csvxsltgenerator.xslt.getfeature.csv.template";
	
	/** The properties to specify a XSLT for insert translation. */
	public static final String PROPS_XSLT_INSERT_CSV_TEMPLATE =
		"csvxsltgenerator.xslt.insert.csv.template";
	
	/** The properties to specify a encoding of translated XML. */
	public static final String PROPS_OUTPUT_ENCODING =
		"csvxsltgenerator.output.encoding";
	
	// --------------------------------------------------
	// pluggable properties' values
	// --------------------------------------------------
	
	/** The value for translate according to a getFeature. */
	public static final String VALUE_XSLT_TYPE_GETFEATURE =
		"csvxsltgenerator.xslt.type.getfeature";
	
	/** The value for translate according to a insert. */
	public static final String VALUE_XSLT_TYPE_INSERT =
		"csvxsltgenerator.xslt.type.insert";
	
	// --------------------------------------------------
	// default values
	// --------------------------------------------------
	
	/** The value to specify a XSLT for getFeature translation. */
	public static final String DEFAULT_XSLT_GETFEATURE_CSV_TEMPLATE =
		SystemProps.get("csvxsltgenerator.xslt.getfeature.csv.template", "");
	
	/** The value to specify a XSLT for insert translation. */
	public static final String DEFAULT_XSLT_INSERT_CSV_TEMPLATE =
		SystemProps.get("csvxsltgenerator.xslt.insert.csv.template", "");
	
	/** The default encoding of translated XML. */
	public static final String DEFAULT_OUTPUT_ENCODING =
		SystemProps.get("csvxsltgenerator.output.encoding", System.getProperty("system.os.encoding"));
	// --------------------------------------------------
	// fields
	// --------------------------------------------------
		
	private File workDir;
	
	private String outputEncoding;
	
	private String xsltGetfeatureCsvTemplate;
	
	private String xsltInsertCsvTemplate;
	
	
	// --------------------------------------------------
	// methods
	// --------------------------------------------------
	
	/**
	 * The default constructor.
	 */
	public CsvXsltGenerator() {
		// A relative default resolves against the process working directory. process creates
		// temporary output files here, so the directory must exist.
		this.workDir = new File(SystemProps.get("system.work.path", "./work"));
		this.outputEncoding = DEFAULT_OUTPUT_ENCODING;
		this.xsltGetfeatureCsvTemplate = DEFAULT_XSLT_GETFEATURE_CSV_TEMPLATE;
		this.xsltInsertCsvTemplate = DEFAULT_XSLT_INSERT_CSV_TEMPLATE;
	}
	
	/**
	 * @see tellevia.bus.processor.Processor#process(tellevia.bus.message.Message)
	 */
	public void process(Message message) throws ProcessorException {
		File output = null;
		try {

			// load properties
			Properties props = message.getProperties();

			// Per-message properties take precedence over these instance values for this call
			// only. The fields themselves are never changed here.
			String encoding = this.outputEncoding;
			String getfeatureXsltFile = this.xsltGetfeatureCsvTemplate;
			String insertXsltFile = this.xsltInsertCsvTemplate;
			
			// Keys are checked with containsKey, so a key that is present overrides the instance
			// default.
			if(props.containsKey(PROPS_OUTPUT_ENCODING))
				encoding = props.getProperty(PROPS_OUTPUT_ENCODING);
			if(props.containsKey(PROPS_XSLT_GETFEATURE_CSV_TEMPLATE))
				getfeatureXsltFile = props.getProperty(PROPS_XSLT_GETFEATURE_CSV_TEMPLATE);
			if(props.containsKey(PROPS_XSLT_INSERT_CSV_TEMPLATE))
				insertXsltFile = props.getProperty(PROPS_XSLT_INSERT_CSV_TEMPLATE);

			// search for an appropriate XSLT
			String xsltFile = null;
			
			// The type property is required, and its absence or an unknown value fails before a
			// temporary file is created.
			if(!props.containsKey(PROPS_XSLT_TYPE)) {
				ProcessorException ex = new MispSoapException("a XSLT type is unknown.");
				ex.fillInStackTrace();
				throw ex;
			}
			// The comparison is exact and case-sensitive against the full constant value.
			if(props.getProperty(PROPS_XSLT_TYPE).equals(VALUE_XSLT_TYPE_GETFEATURE)) {
				xsltFile = getfeatureXsltFile;
			}else if(props.getProperty(PROPS_XSLT_TYPE).equals(VALUE_XSLT_TYPE_INSERT)) {
				xsltFile = insertXsltFile;
			}else{
				ProcessorException ex = new MispSoapException("a XSLT type is unknown.");
				ex.fillInStackTrace();
				throw ex;
			}

			// prepare the output file to a temporary file
			output = File.createTempFile(CsvXsltGenerator.class.getName(), ".xml", workDir);
			
			// prepare the input stream
			// The result is written to a file in the work directory, and that file becomes the
			// next payload. Both streams are closed before it is attached, also when the
			// transform fails.
			try (BufferedInputStream in = new BufferedInputStream(
					message.getPayload().getInputStream());
				BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(output))) {
				// translate input XML
				XslTransformer trans = new XslTransformer();
				// The transformer must be configured with the encoding and XSLT file before process
				// runs.
				trans.setXmlEncoding(encoding);
				trans.setXsltFile(xsltFile);
				trans.process(in, out);
			}
			
			// attach the output as the payload
			StandardPayload payload = new StandardPayload();
			payload.attach(output);
			// The incoming payload is replaced on the same message object.
			message.setPayload(payload);
			

		} catch (Exception e) {
			// All exceptions, including the missing-type one, are rewrapped with only their
			// message. The cause is kept only in this debug log.
			if (output != null) output.delete();
			log.debug(e.getMessage(), e);
			ProcessorException ex = new MispSoapException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	
	// --------------------------------------------------
	// accessors
	// --------------------------------------------------

	public File getWorkDir() {
		return workDir;
	}

	/**
	 * Takes effect on the next call to process.
	 */
	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}
	
	public String getOutputEncoding() {
		return outputEncoding;
	}

	public void setOutputEncoding(String outputEncoding) {
		this.outputEncoding = outputEncoding;
	}

	public String getXsltGetfeatureCsvTemplate() {
		return xsltGetfeatureCsvTemplate;
	}
	
	public void setXsltGetfeatureCsvTemplate(String xsltGetfeatureCsvTemplate) {
		this.xsltGetfeatureCsvTemplate = xsltGetfeatureCsvTemplate;
	}
	
	public String getXsltInsertCsvTemplate() {
		return xsltInsertCsvTemplate;
	}
	
	public void setXsltInsertCsvTemplate(String xsltInsertCsvTemplate) {
		this.xsltInsertCsvTemplate = xsltInsertCsvTemplate;
	}
}
