/*
 * Sends one feature query to a SOAP service and writes the answer as CSV. execute checks the
 * options, then calls processFile once, or calls processLoop, which repeats processFile without
 * end. Each call to processFile does three things. It builds a GetFeature request file from the
 * feature name and target namespace given as arguments. It generates an XML-to-CSV stylesheet from
 * the csvcfg file. It then calls send() on a message whose processor list holds the filter reader,
 * SOAP client, builtin filter, transformer and CSV writer. Temporary files go under workDir.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.Message;
import tellevia.bus.message.MessageException;
import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.csv.CSVFileWriter;
import tellevia.bus.processor.csv.MispSchemaCx;
import tellevia.bus.processor.csv.MispSchemaCxXml;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.misp.GetFeatureFilterReader;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CsvGetFeature2 extends StandardApplication {

	/**
	 * Read once at class load from the system property system.work.path, which must be set: new
	 * File(null) throws NullPointerException, and class initialisation then fails.
	 */
	protected static File workDir;
	private static Log log;
	
	static
	{
		workDir = new File(System.getProperty("system.work.path"));

		log = LogFactory.getLog(CsvGetFeature2.class);

	}

	/**
	 * Turns execute's result into the exit code: true gives 0 and false gives 1.
	 */
	protected int onStart(String[] parameters) {
		boolean rc = this.execute(parameters);
		return (rc ? 0 : 1);
	}

	/**
	 * 基礎要素サービスにGetFeatureクエリを送信し、検索結果をCSVに変換して出力する。
	 * outオプションが指定された場合はそのファイルに、指定が無い場合はstdoutに出力する。
	 */
	public boolean execute(String[] parameters) {

		boolean rc = false;

		try {
			CommandLineHandler optHandler = (CommandLineHandler) SystemContext
					.getBean("commandLineHelper");

			CommandLine cmd = optHandler.getCommandLineObject(parameters);

			// A null CommandLine means the arguments could not be parsed, so help is printed and
			// false is returned.
			if (cmd == null) {
				optHandler.printHelp();
				return rc;
			}

			// host and csvcfg are both required; without either one, help is printed.
			if (!cmd.hasOption("host")) {
				optHandler.printHelp();
				return rc;
			}
			if (!cmd.hasOption("csvcfg")) {
				optHandler.printHelp();
				return rc;
			}

			// The first positional argument is the feature name and the second, which may be
			// absent, is the target namespace; CommonUtil.getFeatureName returns null when it does
			// not accept them.
			String name = null;
			if (cmd.getArgs().length > 0) {
				name = cmd.getArgs()[0];
			}
			String targetNS = null;
			if (cmd.getArgs().length > 1) {
				targetNS = cmd.getArgs()[1];
			}
			CommonUtil.FeatureName featureName = CommonUtil.getFeatureName(name, targetNS);
			if (featureName == null) {
				log.error("feature名形式不正");
				return rc;
			}

			String outFile = null;
			if (cmd.hasOption("out")) {
				outFile = cmd.getOptionValue("out");
			} 
			// With loop set, processLoop's result is returned; otherwise a single processFile call
			// decides it.
			if ( cmd.hasOption("loop") ) {
				rc = processLoop(cmd, featureName, outFile);
			}
			else {
				rc = processFile(cmd, featureName, outFile);
			}
		} catch (Exception e) {
			// Any exception, including one from the option lookups, is printed here and execute
			// returns false.
			e.printStackTrace();
		}
		return rc;
	}

	/*
	 * 同じクエリを、ある一定間隔(秒）で永続的に繰り返す。
	 */
	private boolean processLoop(CommandLine cmd,
								CommonUtil.FeatureName featureName, String outFile) {
		boolean rc = false;

		try {
			// The pause defaults to 10 seconds, and the exception handler below is empty, so an
			// interval value that is not an integer keeps that default.
			int interval = 10;
			
			if (cmd.hasOption("interval")) {
				try {
					interval = Integer.parseInt(cmd
							.getOptionValue("interval"));
				} catch (Exception e) {
				}
			} 
			System.out.println("ループモード開始(時間間隔=" + interval + "秒)");

			int cntTime = 0;
			while (true) {
				cntTime++;
				// processFile's result is ignored, so a failed query is simply tried again on the
				// next pass; only an exception leaves this loop, so the method returns false.
				processFile( cmd, featureName, outFile);
				System.out.println("");
				// The interval is in seconds, so 10 becomes 10000 milliseconds.
				Thread.sleep(interval * 1000);
			}

		} catch (Exception e) {
			log.error("CsvGetFeature2 ProcessLoop error");
			e.printStackTrace();
		}

		return rc;
	}

	/**
	 * GetFeatureクエリを1回送信し、検索結果をCSVとして出力する。
	 */
	private boolean processFile(CommandLine cmd,
								CommonUtil.FeatureName featureName, String outFile)
	{
		boolean rc = false;
		
		try {
			File requestXmlFile = null;

			// Each call builds a new message, payload, properties and processors, so passes of the
			// loop share only workDir.
			StandardMessage message = new StandardMessage();

			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);

			requestXmlFile = createGetFeatureRequestXml(featureName);
			payload.attach(requestXmlFile);
			message.setVerboseMode(cmd.hasOption("debug"));

			Properties properties = new Properties();
			message.setProperties(properties);

			properties.setProperty("mispsoapclient.server.host",
					cmd.getOptionValue("host"));
			// The port is fixed at 5050; only the host comes from the options.
			properties.setProperty("mispsoapclient.server.port", "5050");

			if (outFile != null) {
				properties.setProperty("csvfilewriter.output.path", outFile);
			} 
			else {
				// Without out, the writer is given this marker key in place of a path; execute's
				// Javadoc describes this case as stdout.
				properties.setProperty("csvfilewriter.output.path",
						"csvfilewriter.value.output.path.stdout");
			}
			
			if (cmd.hasOption("encode")) {
				message.getProperties().setProperty("csvfilewriter.output.encoding",
													cmd.getOptionValue("encode")); 
			}

			MispSchemaCxXml cxXml = new MispSchemaCxXml();
			// The csvcfg file is parsed into a schema, and the XML-to-CSV stylesheet below is
			// generated from it with UTF-8 as both encodings.
			MispSchemaCx schemaCx = cxXml.loadSchemaCxFromXml(cmd.getOptionValue("csvcfg"));

			GetFeatureFilterReader filterReader = new GetFeatureFilterReader();
			XslTransformer transformer = new XslTransformer();
			MispSoapClient soapClient = new MispSoapClient();
			CSVFileWriter csvWriter = new CSVFileWriter();
			BuiltinFilter builtinFilter = new BuiltinFilter(1);

			File xml2csvXsltFile = File.createTempFile( CsvGetFeature.class.getName(), "_xml2csv.xslt", workDir);
			cxXml.createXml2CsvXslt(schemaCx, xml2csvXsltFile.getAbsolutePath(),
									"UTF-8" ,"UTF-8" );
			
			message.getProperties().setProperty("xslttransformer.xslt.file",
					xml2csvXsltFile.getCanonicalPath());
			
			// Processors are added in this order: filter reader, SOAP client, builtin filter,
			// transformer, CSV writer. The stylesheet property must already be set when send() is
			// called.
			message.setProcessorList(new ArrayList());
			message.getProcessorList().add(filterReader);
			message.getProcessorList().add(soapClient);
			message.getProcessorList().add(builtinFilter);
			message.getProcessorList().add(transformer);
			message.getProcessorList().add(csvWriter);
			message.send();

			// In debug mode the payload and the generated stylesheet are kept; otherwise both are
			// removed after send.
			if (!message.isVerboseMode()) {
				if (message.getPayload() != null) {
					message.getPayload().dispose();
				}
			}

			if (!message.isVerboseMode()) {
				xml2csvXsltFile.delete();
			}
			// true is reached only when every step above finished without an exception.
			rc = true;
		} catch (Exception e) {
			log.error("CsvGetFeature2 ProcessFile error");
			e.printStackTrace();
		}
		
		return rc;
	}
	
	protected File createGetFeatureRequestXml(CommonUtil.FeatureName featureName)
			throws MessageException, ProcessorException,
				UnsupportedEncodingException, IOException {

		// The same charset is written into the XML declaration and used to encode the bytes, so
		// the declaration names the encoding the bytes really use.
		String internalCharset = System.getProperty("system.internal.encoding");
		
		// Example: typeName Road with targetNS urn:ex gives a misp:GetFeature root whose default
		// namespace is urn:ex, holding one misp:Query typeName='Road' mode='features' whose
		// misp:Filter contains only misp:True.
		String msg = new StringBuffer("<?xml version='1.0' encoding='")
						.append(internalCharset)
						.append("'?>")
						.append("<").append("misp")
						.append(":GetFeature ")
						.append("xmlns")
						.append(":")
						.append("misp")
						.append("='")
						.append("http://www.infosharp.org/misp")
						.append("' ")
						.append("xmlns")
						.append("='")
						.append(featureName.getTargetNS())
						.append("'>")
						.append("<").append("misp")
						.append(":Query typeName='")
						.append(featureName.getTypeName())
						.append("' mode='features'>")
						.append("<").append("misp")
						.append(":Filter><").append("misp")
						.append(":True/></").append("misp")
						.append(":Filter>")
						.append("</").append("misp")
						.append(":Query></").append("misp")
						.append(":GetFeature>")
						.toString();

		File file = CommonUtil.loadFileFromBuffer(msg.getBytes(internalCharset),
													workDir);
		return file;
	}
	
	/**
	 * Runs the same steps processFile uses to build its stylesheet: loads csvcfg, writes the
	 * generated XML-to-CSV stylesheet into a new temporary file under workDir, and returns that
	 * file.
	 */
	protected File createXsltFileForCSV(Message message, 
										String csvConfigFile)
		throws MessageException, ProcessorException, IOException
	{
		MispSchemaCxXml cxXml = new MispSchemaCxXml();
		MispSchemaCx schemaCx = cxXml.loadSchemaCxFromXml( csvConfigFile );
		
		File xml2csvXsltFile = File.createTempFile( CsvGetFeature2.class.getName(),
													"_xml2csv.xslt", workDir);
		cxXml.createXml2CsvXslt( schemaCx, xml2csvXsltFile.getAbsolutePath(),
								 "UTF-8" , "UTF-8" );
		
		return xml2csvXsltFile;
	} 

}
