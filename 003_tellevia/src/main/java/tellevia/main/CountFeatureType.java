/*
 * Asks the server, given on the command line, about a single feature type. The processors run on
 * one message in this order: SOAP client, XSLT transformer, file writer. The output goes to the
 * -out file or to standard output. The first positional argument is the feature name, and the
 * optional second is its namespace. execute returns true only when every step completes, and
 * onStart maps that to exit code 0, or 1 otherwise.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CountFeatureType - 指定TargetNamesapace/Feature名のオブジェクト数を参照する。<br>
 * WEB-API実行のための事前チェックとして利用可。
 */
public class CountFeatureType extends StandardApplication {

	/** ロガー */
	private static Log log = LogFactory.getLog(CountFeatureType.class);
	
	/**
	 * Read when the class loads, so "system.work.path" must already be set then. new File(null)
	 * throws NullPointerException.
	 */
	protected static File workDir = new File(System.getProperty("system.work.path"));

	/**
     * コマンド固有のプロパティ名／デフォルト値（推奨値をセット)
	 */
	// [number of count features]変換
	public static final String PROPS_RETRIEVE_COUNT_XSLT_TEMPLATE    = "countfeaturetype.retrieve.count.xslt.template";
	/**
	 * Captured at class load. execute reads the property again, so a later setting still takes
	 * effect.
	 */
	public static final String DEFAULT_RETRIEVE_COUNT_XSLT_TEMPLATE    = System.getProperty(PROPS_RETRIEVE_COUNT_XSLT_TEMPLATE,"");

	
    /**
     * Converts the boolean result of execute into a process exit code: 0 for success, 1 for
     * failure.
     */
    protected int onStart(String[] parameters){
        boolean rc = execute(parameters);
        return rc ? 0 : 1;
    }
    
	/**
	 * 実行処理
	 * @param parameters String[]
	 * @return boolean
	 */
	public boolean execute(String[] parameters){
		boolean rc = false;

		try{
			// A null CommandLine means the arguments could not be parsed, so help is printed and
			// false is returned.
			CommandLineHandler optHandler = (CommandLineHandler)SystemContext.getBean("commandLineHelper");
			CommandLine cmd = optHandler.getCommandLineObject(parameters);
			if(cmd == null){
				optHandler.printHelp();
				return rc;
			}
			
			// メッセージ情報の初期化
			StandardMessage message = new StandardMessage();
			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);
			message.setProperties(new java.util.Properties());
			message.setVerboseMode(cmd.hasOption("debug"));
			Properties properties = message.getProperties();
			
			// -host is required, while the port is always 5050.
			if (!cmd.hasOption("host")) {
				optHandler.printHelp();
				return rc;
			}
			properties.setProperty("mispsoapclient.server.host", cmd.getOptionValue("host"));
			properties.setProperty("mispsoapclient.server.port", "5050");
			if (cmd.hasOption("out")) {
				// ファイル出力時プロパティセット
				properties.setProperty("filewriter.output.path", cmd.getOptionValue("out"));
			} else {
				// 標準出力時のプロパティセット
				properties.setProperty("filewriter.output.path", "filewriter.value.output.path.stdout");
			}
			message.getProperties().setProperty("filewriter.input.encoding", "UTF-8");
			message.getProperties().setProperty("filewriter.output.encoding", "UTF-8");
			
			// feature名情報のセット
			if (cmd.getArgs().length < 1) {
				optHandler.printHelp();
				return rc;
			}
			String name = cmd.getArgs()[0];
			String targetNS = null;
			if (cmd.getArgs().length > 1) {
				targetNS = cmd.getArgs()[1];
			}
			// Either "{ns}Name" or a plain name plus a second argument is accepted. Anything else
			// gives null and ends the run with false.
			CommonUtil.FeatureName fname = CommonUtil.getFeatureName(name, targetNS);
			if (fname == null) {
				log.error("feature名形式不正");
				return rc;
			}
			
			// get_feature要求xmlの作成＆ファイルセット
			File inFile = CommonUtil.createGetFeatureRequestXml(workDir, fname, null, false);
			payload.attach(inFile);
			
			// 変換処理プロパティセット
			properties.setProperty("xslttransformer.xslt.file", System.getProperty(PROPS_RETRIEVE_COUNT_XSLT_TEMPLATE,DEFAULT_RETRIEVE_COUNT_XSLT_TEMPLATE));
			properties.setProperty("xslttransformer.omit.xml.declaration", "yes");
			properties.setProperty("xslttransformer.indent", "no");
			
			MispSoapClient soapClient = new MispSoapClient();
			XslTransformer transformer = new XslTransformer();
			FileWriter fileWriter = new FileWriter();
			
			// Processors are added in the order soap client, transformer, writer.
			message.setProcessorList(new ArrayList<>());
			message.getProcessorList().add(soapClient);
			message.getProcessorList().add(transformer);
			message.getProcessorList().add(fileWriter);
			
			// The work files are removed also when sending fails.
			try {
				message.send();
			} finally {
				// The payload is kept when -debug is given, so its work data can be inspected. The
				// request file is deleted in every case.
				if(message.isVerboseMode() == false && message.getPayload() != null){
					message.getPayload().dispose();
				}
				
				// 要求XMLファイルの削除
				inFile.delete();
			}
			
			rc = true;
		}catch(Exception e){
			// Any exception is printed, and rc stays false, so onStart returns 1.
			e.printStackTrace();
		}
		return rc;
	}
}
