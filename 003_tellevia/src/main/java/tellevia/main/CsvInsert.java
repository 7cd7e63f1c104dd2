/*
 * Turns CSV into XML, sends it to a SOAP service on port 5050, and writes the reply to a file or
 * to stdout. processFile calls send() three times on one message, each time with a new processor
 * list. The first pass uses the CSV reader and a transformer with a stylesheet generated from
 * csvcfg. The second uses the transformer with a second generated stylesheet, then the builtin
 * filter and the SOAP client. The third runs an optional body stylesheet and an optional XPath
 * filter, then the file writer. In loop mode processLoop polls an input folder and moves each
 * matching file away after it is handled.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.csv.CSVFileReader;
import tellevia.bus.processor.csv.MispSchemaCx;
import tellevia.bus.processor.csv.MispSchemaCxXml;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.misp.XpathFilter;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CsvInsert extends StandardApplication {

	protected static File workDir;
	private static Log log;
	
	static
	{
		// Read once at class load from system.work.path, which must be set, since new File(null)
		// throws NullPointerException.
		workDir = new File(System.getProperty("system.work.path"));
		
		log = LogFactory.getLog(CsvInsert.class);

	}
	
	public static final String PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE = "csvinsert.retrieve.soap.body.xslt.template";
	/**
	 * Read once when the class loads, with an empty string used when the property is unset;
	 * processFile reads the property again and falls back to this value.
	 */
	public static final String DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE = System.getProperty(
																	PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE, "");


	protected int onStart(String[] parameters) {
		boolean rc = this.execute(parameters);
		return (rc ? 0 : 1);
	}
	
	 /* 
	 * CSVファイルをXMLに変換して基礎要素サービスに送信する。
	 * loopオプション指定時は入力フォルダ内のファイルを定期的に処理し、
	 * それ以外はinで指定されたファイル、無指定ならstdinを入力とする。
	 * outが無指定ならstdoutに出力する。
	 */
	public boolean execute(String[] parameters)
	{
		boolean rc = false;
		
		try {
			CommandLineHandler optHandler = (CommandLineHandler) SystemContext
													.getBean("commandLineHelper");
			CommandLine cmd = optHandler.getCommandLineObject(parameters);

			// A null CommandLine means the arguments could not be parsed.
			if (cmd == null) {
				optHandler.printHelp();
				return rc;
			}

			if ( !cmd.hasOption("host") ) {
				optHandler.printHelp();
				return rc;
			}
			if ( !cmd.hasOption("csvcfg") )
			{
				optHandler.printHelp();
				return rc;
			}
			
			if ( cmd.hasOption("loop") ) {
				rc = processLoop(cmd);
			}
			else {
				// Without in, input is read from stdin, but only if System.in.available() reports
				// bytes already waiting; otherwise help is printed. A null inFile tells
				// processFile to read stdin.
				File inFile = null; 
				if (cmd.hasOption("in")) {
					inFile = new File(cmd.getOptionValue("in"));
				} 
				else if(System.in.available() <= 0)
				{
					optHandler.printHelp();
					return rc;
				}
				
				// A null outFile tells processFile to write to stdout.
				String outFile = null;
				if (cmd.hasOption("out")) {
					outFile = cmd.getOptionValue("out");
				} 
				
				rc = processFile(cmd, inFile, outFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rc;
	}
	
	/*
	 * 入力フォルダ内のパターンに一致するファイルを一定間隔(秒）で永続的に処理する。
	 * 処理結果は退避フォルダ下のresultに出力し、処理したファイルは成功時は退避フォルダへ、
	 * 失敗時は退避フォルダ下のerrorへ移動する。
	 */
	private boolean processLoop( CommandLine cmd )
	{
		boolean rc = false;

		try {
			// The defaults are a 10-second pause, folder ./data, pattern .*.csv and folder
			// ./trash. An interval that is not an integer logs an error and returns false.
			int interval = 10;
			String inDirPath = "./data";
			String inPattern = ".*.csv";
			String trashDirPath = "./trash";
			
			if (cmd.hasOption("interval")) {
				try {
					interval = Integer.parseInt(cmd
							.getOptionValue("interval"));
				} catch (Exception e) {
					log.error("intervalのパラメータ不正");
					return rc;
				}
			}
			if (cmd.hasOption("inDir")) {
				inDirPath = cmd.getOptionValue("inDir");
			}
			if (cmd.hasOption("inPattern")) {
				inPattern = cmd.getOptionValue("inPattern");
			}
			if (cmd.hasOption("trash")) {
				trashDirPath = cmd.getOptionValue("trash");
			}

			File inDir = null;
			try {
				// new File does not check that the folder exists; a path that is missing or is not
				// a folder makes listFiles return null later, so those passes do nothing.
				inDir = new File(inDirPath);
			} catch (Exception e) {
				log.error("フォルダ「" + inDirPath + "」が存在しません");
				return rc;
			}

			Pattern pattern = null;
			try {
				pattern = Pattern.compile(inPattern);
			} catch (Exception e) {
				log.error("パターン不正");
				return rc;
			}

			// The result and error folders sit inside the trash folder, and all three are created
			// with mkdirs when absent.
			String resultDirPath = trashDirPath + "/result";
			String errorDirPath = trashDirPath + "/error";

			try {
				File trashDir = new File(trashDirPath);
				File resultDir = new File(resultDirPath);
				File errorDir = new File(errorDirPath);

				if (!trashDir.exists()) {
					trashDir.mkdirs();
				}
				if (!resultDir.exists()) {
					resultDir.mkdirs();
				}
				if (!errorDir.exists()) {
					errorDir.mkdirs();
				}
			} catch (Exception e) {
				log.error("フォルダ「" + trashDirPath + "」が存在しません");
				return rc;
			}
			
			System.out.println("ループモード開始(時間間隔=" + interval + "秒)");
			
			int cntTime = 0;
			while(true) {
				cntTime++;
				
				// The folder is listed again on each pass, so files added while the loop runs are
				// picked up on a later pass.
				File[] fileList = inDir.listFiles();
				if (fileList != null) {
					for (int cnt = 0; cnt < fileList.length; cnt++) {
						
						File currFile = fileList[cnt];
						
						Matcher matcher = pattern.matcher(currFile.getName());
						// find looks for the pattern anywhere in the name rather than matching the
						// whole name, so with .*.csv both a.csv and a.csv.bak are processed.
						if (matcher.find())
						{
							System.out.println(currFile.getAbsolutePath() + "を処理...");
							// Example: ./data/a.csv writes its reply to
							// ./trash/result/a.csv.result, then moves to ./trash/a.csv on success
							// or to ./trash/error/a.csv on failure.
							rc = processFile(cmd, currFile,
									resultDirPath + "/" + currFile.getName()
											+ ".result");
							System.out.println(rc ? "処理成功" : "処理エラー");

							String dstFilePath = (rc ? (trashDirPath + "/" + currFile
									.getName())
									: (errorDirPath + "/" + currFile.getName()));

							File dstFile = new File(dstFilePath);
							// Any file already at the destination is deleted first, because
							// File.renameTo may fail when the target exists. Moving the file out
							// of the input folder stops it from being processed again.
							dstFile.delete();
							
							currFile.renameTo(dstFile);

						}
					}
				}
				// Only an exception ends the loop; rc is then the result of the last file handled,
				// or false if there was none.
				Thread.sleep(interval * 1000);
			}

		} catch (Exception e) {
			log.error("CsvInsert ProcessLoop error");
			e.printStackTrace();
		}

		return rc;
	}
	
	
	private boolean processFile(CommandLine cmd, 
								File inFile, String outFile)
	{
		boolean rc = false;

		try {
			StandardMessage message = new StandardMessage();

			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);

			if (inFile == null) {
				// Stdin is first copied into a temporary file under workDir and attached; a named
				// file is loaded.
				inFile = CommonUtil.loadFileFromStdin(workDir);
				payload.attach(inFile);
			} 
			else {
				payload.load(inFile);
			}

			message.setVerboseMode(cmd.hasOption("debug"));

			Properties properties = new Properties();
			message.setProperties(properties);

			properties.setProperty("mispsoapclient.server.host",
					cmd.getOptionValue("host"));
			properties.setProperty("mispsoapclient.server.port", "5050");

			if (outFile != null) {
				properties.setProperty("filewriter.output.path", outFile);
			} else {
				properties.setProperty("filewriter.output.path",
						"filewriter.value.output.path.stdout");
			}
			
			// Here encode sets the encoding the CSV reader uses for its input.
			if (cmd.hasOption("encode")) {
				message
						.getProperties()
						.setProperty(
								"csvfilereader.input.encoding",
								cmd
										.getOptionValue("encode"));
			}

			MispSchemaCxXml cxXml = new MispSchemaCxXml();
			MispSchemaCx schemaCx = cxXml.loadSchemaCxFromXml(cmd
					.getOptionValue("csvcfg"));

			XslTransformer transformer = new XslTransformer();
			MispSoapClient soapClient = new MispSoapClient();
			CSVFileReader csvReader = new CSVFileReader();
			FileWriter fileWriter = new FileWriter();
			BuiltinFilter builtinFilter = new BuiltinFilter(0);
			XpathFilter xpathFilter = new XpathFilter();

			File csv2xmlXstlFile = File.createTempFile( CsvInsert.class.getName() 
					, "_csv2xml.xslt", workDir);
			cxXml.createXsltCsv2Xml(schemaCx,
									csv2xmlXstlFile.getAbsolutePath(),
									"UTF-8" ,"UTF-8" );
			message.getProperties().setProperty("xslttransformer.xslt.file",
					csv2xmlXstlFile.getCanonicalPath());
			// First pass: the CSV reader, then the transformer with the CSV-to-XML stylesheet.
			message.setProcessorList(new ArrayList());
			message.getProcessorList().add(csvReader);
			message.getProcessorList().add(transformer);
			message.send();

			File delNullTagXsltFile = File.createTempFile( CsvInsert.class.getName()
					, "_delnull.xslt", workDir);
			
			cxXml.createXsltDeleteNullTag(schemaCx,
										  delNullTagXsltFile.getAbsolutePath(),
										  "UTF-8" ,"UTF-8" );
			
			// The stylesheet property is replaced before each pass, because the same transformer
			// object is used in all three.
			message.getProperties().setProperty("xslttransformer.xslt.file",
					delNullTagXsltFile.getCanonicalPath());
			
			// Second pass, on the same message: the transformer with the second stylesheet, then
			// the builtin filter, then the SOAP client.
			message.setProcessorList(new ArrayList());
			message.getProcessorList().add(transformer);
			message.getProcessorList().add(builtinFilter);
			message.getProcessorList().add(soapClient);
			message.send();

			// Third pass: the stylesheet path is read from the system property now. The
			// transformer runs only with onlybody and the XPath filter only with xpath; the file
			// writer always runs last.
			message.getProperties().setProperty(	"xslttransformer.xslt.file",
					System.getProperty(PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE, 
							DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE));
			message.setProcessorList(new ArrayList());
			if (cmd.hasOption("onlybody")) {
				message.getProcessorList().add(transformer);
			}
			if (cmd.hasOption("xpath")) {
				message.getProcessorList().add(xpathFilter);
			}
			message.getProcessorList().add(fileWriter);
			message.send();

			if (!message.isVerboseMode()) {
				if (message.getPayload() != null) {
					message.getPayload().dispose();
				}
			}

			// Outside debug mode the payload and both generated stylesheets are removed; in debug
			// mode they stay in workDir.
			if (!message.isVerboseMode()) {
				csv2xmlXstlFile.delete();
				delNullTagXsltFile.delete();
			}

			// true only if all three passes finished without an exception.
			rc = true;
		} catch (Exception e) {
			log.error("CsvInsert ProcessFile error");
			e.printStackTrace();
		}

		return rc;

	}
}
