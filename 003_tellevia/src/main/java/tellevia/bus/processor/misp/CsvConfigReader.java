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
public class CsvConfigReader implements Processor {
	
	/**
	 * Only used at debug level to log the exception that is wrapped and rethrown by process.
	 */
	private static Log log = LogFactory.getLog(CsvConfigReader.class);
	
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
	public CsvConfigReader() {
		// A relative default resolves against the process working directory. process creates its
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

			// Message properties override these instance values for this call only. The fields
			// stay unchanged, so one instance can serve messages with different settings.
			String encoding = this.outputEncoding;
			String getfeatureXsltFile = this.xsltGetfeatureCsvTemplate;
			String insertXsltFile = this.xsltInsertCsvTemplate;
			
			// Keys are checked with containsKey, so a key that is present takes precedence over
			// the instance default.
			if(props.containsKey(PROPS_OUTPUT_ENCODING))
				encoding = props.getProperty(PROPS_OUTPUT_ENCODING);
			if(props.containsKey(PROPS_XSLT_GETFEATURE_CSV_TEMPLATE))
				getfeatureXsltFile = props.getProperty(PROPS_XSLT_GETFEATURE_CSV_TEMPLATE);
			if(props.containsKey(PROPS_XSLT_INSERT_CSV_TEMPLATE))
				insertXsltFile = props.getProperty(PROPS_XSLT_INSERT_CSV_TEMPLATE);

			// search for an appropriate XSLT
			String xsltFile = null;
			
			// A message without a type, or with an unknown one, is rejected before any temporary
			// file is created.
			if(!props.containsKey(PROPS_XSLT_TYPE)) {
				ProcessorException ex = new MispSoapException("a XSLT type is unknown.");
				ex.fillInStackTrace();
				throw ex;
			}
			// The type must equal the full constant value exactly, including its prefix and case.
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
			output = File.createTempFile(CsvConfigReader.class.getName(), ".xml", workDir);
			
			// prepare the input stream
			// The output goes to a file rather than memory, so the result is handed on by
			// attaching that file. Both streams are closed before the file is attached, also when
			// the transform fails.
			try (BufferedInputStream in = new BufferedInputStream(
					message.getPayload().getInputStream());
				BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(output))) {
				// translate input XML
				XslTransformer trans = new XslTransformer();
				// The encoding and XSLT file must be set on the transformer before process is called.
				trans.setXmlEncoding(encoding);
				trans.setXsltFile(xsltFile);
				trans.process(in, out);
			}
			
			// attach the output as the payload
			StandardPayload payload = new StandardPayload();
			payload.attach(output);
			// The transformed file replaces the incoming payload on the same message object.
			message.setPayload(payload);
			

		} catch (Exception e) {
			// Every failure, including the missing-type exception above, is rewrapped with only
			// its message. The original stack trace appears only in this debug log.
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
	 * The new directory is used by the next call to process.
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
