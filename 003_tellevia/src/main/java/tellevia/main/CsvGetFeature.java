/*
 * Fetches features from a server and writes them out as CSV, formatted by a definition file given
 * with -csvcfg. The request comes from the -in file, is built from -checkFeature, or is read from
 * standard input. processFile runs two sends on one message. The first sends the request and
 * receives the response. The second applies an XSLT generated from the CSV definition and then the
 * CSV writer. Between the two, the MostRecentTransactionID found in the response is stored in
 * currTransactionID. With -diff, later calls on the same instance use it to ask for newer data
 * only. processLoop repeats processFile at a fixed interval without end.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.csv.CSVFileWriter;
import tellevia.bus.processor.csv.MispSchemaCx;
import tellevia.bus.processor.csv.MispSchemaCxXml;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.misp.GetFeatureFilterReader;
import tellevia.bus.processor.misp.GetTagValueFilter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CsvGetFeature - MispServerからfeatures要求/CsvファイルへのFeature出力を実行する。
 * 全量取得・差分取得オプション対応。
 */
public class CsvGetFeature extends StandardApplication {

	/** ロガー */
	private static Log log = LogFactory.getLog(CsvGetFeature.class);
	
	/**
     * コマンド固有のプロパティ名／デフォルト値（推奨値をセット）
	 */
	// 差分取得用の<filter>追加XSLT定義
	public static final String PROPS_ADD_TRANSACTION_XSLT_TEMPLATE    = "csvgetfeature.add.transaction.xslt.template";
	/**
	 * Captured at class load. processFile reads the property again.
	 */
	public static final String DEFAULT_ADD_TRANSACTION_XSLT_TEMPLATE    = System.getProperty(PROPS_ADD_TRANSACTION_XSLT_TEMPLATE,"");

	/**
	 * Read when the class loads, so the work path property must be set before then.
	 */
	protected static File workDir = new File(System.getProperty("system.work.path"));

    /**
     * Converts the boolean result of execute into a process exit code: 0 for success, 1 for
     * failure.
     */
    protected int onStart(String[] parameters){
        boolean rc = execute(parameters);
        return rc ? 0 : 1;
    }
    
    
	/**
	 * 前回トランザクションID
	 * 前回呼び出し分のトランザクションIDを保持（次回呼び出しの差分取得時に展開）
	 * 初回はnull
	 */
	private String currTransactionID = null;
	
	/**
	 * 実行処理
	 * @param parameters String[]
	 * @return boolean
	 */
	public boolean execute(String[] parameters){
		boolean rc = false;

		try{
			CommandLineHandler optHandler = (CommandLineHandler)SystemContext.getBean("commandLineHelper");
			CommandLine cmd = optHandler.getCommandLineObject(parameters);
			if(cmd == null){
				optHandler.printHelp();
				return rc;
			}
			
			// 引数チェック
			if (!cmd.hasOption("host")) {
				optHandler.printHelp();
				return rc;
			}
			if (!cmd.hasOption("csvcfg")) {
				optHandler.printHelp();
				return rc;
			}
			
			// 入力ファイルまたはfeature情報のセット
			File inFile = null;
			CommonUtil.FeatureName fname = null;
			// The input source is chosen in this order: -in first, then -checkFeature, then
			// standard input.
			if (cmd.hasOption("in")) {
				// ファイル名の場合
				inFile = new File(cmd.getOptionValue("in"));
			} else if (cmd.hasOption("checkFeature")) {
				// Feature名＆名前空間の場合
				fname = CommonUtil.getFeatureName(cmd.getOptionValue("checkFeature"), null);
				if (fname == null) {
					log.error("feature名形式不正");
					return rc;
				}
			} else {
				// 標準入力の場合
				// 入力データチェック。(入力データなしの場合はヘルプ表示で戻す)
				if (System.in.available() <= 0) {
					optHandler.printHelp();
					return rc;
				}
			}
			
			// 出力ファイル名取得
			String outFile = null;
			if (cmd.hasOption("out")) {
				outFile = cmd.getOptionValue("out");
			}
			
			// processLoop has no normal exit, so in loop mode execute returns only after an
			// exception inside it.
			if (cmd.hasOption("loop")) {
				rc = processLoop(cmd, inFile, fname, outFile);
			} else {
				rc = processFile(cmd, inFile, fname, outFile);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return rc;
	}


	/**
	 * ループモードでのファイル取得処理
	 * 取得間隔(秒)は interval オプションで指定（省略時10秒）。
	 * @return boolean成功・失敗
	 */
	private boolean processLoop(CommandLine cmd, File inFile, CommonUtil.FeatureName fname, String outFile) {

		boolean rc = false;
		
		try {
			// The default is 10 seconds, and a value that does not parse keeps 10. A negative
			// interval, or one above 2147483 whose product with 1000 overflows int, makes
			// Thread.sleep throw IllegalArgumentException, which ends the loop.
			int interval = 10;
			if(cmd.hasOption("interval")){
				try {
					interval = Integer.parseInt(cmd.getOptionValue("interval"));
				} catch (Exception ex) {
					// 解析できない場合はデフォルト値(10秒)のまま
				}
			}
			
			System.out.println("ループモード開始(時間間隔=" + interval +"秒)");
			// A request from standard input is read once and sent in every round.
			if (inFile == null && fname == null) {
				inFile = CommonUtil.loadFileFromStdin(workDir);
			}
			
			int cntTime = 0;
			while (true) {
				
				// 出力ファイルに、ループ連番を付加
				String currOutFile = outFile;
				if (currOutFile != null) {
					// Pads the round number to 8 digits. For round 3, "00000000" + 3 is
					// "000000003", whose last 8 characters are "00000003", giving
					// "out.csv.00000003". Only -diff appends it. Otherwise every round overwrites
					// the same output path.
					String serial = "00000000" + (++cntTime);
					if (cmd.hasOption("diff")) {
						currOutFile = currOutFile + "." + serial.substring(serial.length()-8, serial.length());
					}
				}
				
				// ファイル取得実行
				processFile(cmd, inFile, fname, currOutFile);
				
				// 次回取得時間までの待機
				System.out.println("");
				Thread.sleep( interval * 1000 );
			}			
			
		} catch (Exception e) {
			log.error("CsvGetFeature ProcessLoop error");
			e.printStackTrace();
		}
		
		// rc is never set to true. This line is reached only after an exception has ended the
		// loop.
		return rc;
	}


	/**
	 * ファイル取得処理
	 * @return boolean成功・失敗
	 */
	private boolean processFile(CommandLine cmd, File inFile, CommonUtil.FeatureName fname, String outFile) {

		boolean rc = false;
		
		try {
			// メッセージ情報の初期化
			StandardMessage message = new StandardMessage();
			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);

			// 入力ファイルの指定有無により処理
			if (inFile == null) {
				// 指定なしの場合＝feature_name引数または標準入力によるget_feature要求を生成。
			
				if (fname != null) {
					// feature_name指定の場合は、get_featureリクエストXMLファイルの作成＆ファイルセット
					inFile = CommonUtil.createGetFeatureRequestXml(workDir, fname, null, false);
					payload.attach(inFile);
				} else {
					// 標準入力からDisckBufferにロード
					inFile = CommonUtil.loadFileFromStdin(workDir);
					payload.attach(inFile);
				}
				
			} else {
				// 指定ありの場合＝入力ファイル連携の場合。
				// ファイルからbyte[]にロード
				payload.load(inFile);
			}

			/**** 1. その他処理プロパティセット ****/
			
			// 1. <Debug>
			message.setVerboseMode(cmd.hasOption("debug"));
			// Each call starts with a fresh Properties, so no setting carries over between rounds
			// except currTransactionID.
			Properties properties = new Properties();
			message.setProperties(properties);
			
			// 2. <MispServer>
			properties.setProperty("mispsoapclient.server.host", cmd.getOptionValue("host"));
			properties.setProperty("mispsoapclient.server.port", "5050");
			
			// 3. <OutputFileName>
			if (outFile != null) {
				properties.setProperty("csvfilewriter.output.path", outFile);
			} else {
				properties.setProperty("csvfilewriter.output.path", "csvfilewriter.value.output.path.stdout");
			}
			
			// 4. <OutputEncoding>
			if(cmd.hasOption("encode")){
				message.getProperties().setProperty("csvfilewriter.output.encoding", cmd.getOptionValue("encode"));
			}
			
			
			/**** 2. 準備処理（CSV XSLTスタイルシート生成） ****/
			
			// スキーマ定義体XML
			MispSchemaCxXml cxXmlInstance = new MispSchemaCxXml();
			// The CSV definition is reloaded from the -csvcfg file on every call.
			MispSchemaCx cxInstance = cxXmlInstance.loadSchemaCxFromXml(cmd.getOptionValue("csvcfg"));	// 指定ファイル名からdaruma内部用スキーマ定義オブジェクトにロード
			
			// GetFeatureリクエスト用プロセッサ
			GetFeatureFilterReader getFeatureFilterReader = new GetFeatureFilterReader();
			MispSoapClient soapClient = new MispSoapClient();         // MISP送受信プロセッサ
			BuiltinFilter builtinFilter = new BuiltinFilter(1);
							
			// CSV変換xslt生成
			File xml2csvXsltFile = File.createTempFile(CsvGetFeature.class.getName(), "_xml2csv.xslt", workDir);
			cxXmlInstance.createXml2CsvXslt(cxInstance, xml2csvXsltFile.getAbsolutePath(), "UTF-8", "UTF-8");
			
			// 差分取得の場合、前回取得のトランザクションIDを要求に追加する
			message.setProcessorList(new java.util.ArrayList<>());
			// The first call has no stored ID, so it always fetches in full. From then on, -diff
			// puts the ID-adding transformer first, giving it a list holding the name
			// "transactionId" followed by the ID.
			if (cmd.hasOption("diff") && currTransactionID != null) {
				// トランザクションID追加用のXSLT変換
				List paramList = new ArrayList();
				paramList.add("transactionId");
				paramList.add(currTransactionID);
				XslTransformer addTransactionIdTransformer = new XslTransformer();
				// Applies only to this first send. The CSV conversion below sets it again.
				message.getProperties().setProperty("xslttransformer.xslt.file", System.getProperty(PROPS_ADD_TRANSACTION_XSLT_TEMPLATE,DEFAULT_ADD_TRANSACTION_XSLT_TEMPLATE));
				addTransactionIdTransformer.setParameterList(paramList);
				message.getProcessorList().add(addTransactionIdTransformer);
			}
			// get_featureリクエスト用プロセッサの設定
			message.getProcessorList().add(getFeatureFilterReader);
			message.getProcessorList().add(soapClient);
			message.getProcessorList().add(builtinFilter);
			

			/**** 3. Misp communication ****/
			
			message.send();
			
			
			/**** 4. xml ⇒ csv変換 *****/
			
			//【差分機能対応】前回のSendにて送受信のPayload中の<MostRecentTransactionID>を取得
			//  取得された<MostRecentTransactionID>の値をフィールドにセット。次回リクエスト時に使用する。
			GetTagValueFilter getTagValueFilter = new GetTagValueFilter("http://www.infosharp.org/misp", "MostRecentTransactionID");
			// Read from the payload left by the first send. When the tag is absent, the previous
			// ID is kept and the next -diff request reuses it.
			String transactionID = getTagValueFilter.getTagValue(message.getPayload().getInputStream());
			if (transactionID != null) {
				currTransactionID = transactionID;
			}			
			
			// xml ⇒ csv変換処理後、加工書き出し処理（プロパティを上書き）
			XslTransformer csv2xmlTransformer = new XslTransformer();
			// Overwrites the template property used by the first send, so this transformer applies
			// the generated CSV XSLT.
			message.getProperties().setProperty("xslttransformer.xslt.file", xml2csvXsltFile.getCanonicalPath());
			CSVFileWriter csvFileWriter = new CSVFileWriter();
			// A new list replaces the first chain, so the second send runs only the CSV
			// transformer and the writer on the received payload.
			message.setProcessorList(new java.util.ArrayList<>());
			message.getProcessorList().add(csv2xmlTransformer);
			message.getProcessorList().add(csvFileWriter);
			
			// xml2csv変換
			message.send();

			
			/**** 5. 一時ファイルの削除 ****/ 			
			if(message.isVerboseMode() == false && message.getPayload() != null){
				message.getPayload().dispose();
			}
			// The generated XSLT is kept under -debug. Otherwise it is deleted after a successful
			// run.
			if(message.isVerboseMode() == false){
				xml2csvXsltFile.delete();
			}
			
			rc = true;
		} catch(Exception e){
			// Errors are logged and false is returned. In loop mode, the next round still runs.
			log.error("CsvGetFeature ProcessFile error");
			e.printStackTrace();
		}
		
		return rc;
	}
	
}
