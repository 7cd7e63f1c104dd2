/*
 * Reads CSV data from the -in file or from standard input and passes it through CSVSchemaReader.
 * Only with -register does it then run an XSLT transform using the configured register-request
 * template. The result is written to the -out file or to standard output. Without -register, the
 * reader's output goes straight to the writer.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.csv.CSVSchemaReader;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * Csv2Schema - CsvファイルからMispスキーマ定義を参照・登録する。
 */
public class Csv2Schema extends StandardApplication {

	/**
	 * Read when the class loads, so the work path property must be set before then.
	 */
	protected static File workDir = new File(System.getProperty("system.work.path"));
	
	/**
     * コマンド固有のプロパティ名／デフォルト値（推奨値をセット）
	 */
	// スキーマ定義[register]変換
	public static final String PROPS_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE    = "csv2schema.create.register.request.xslt.template";
	/**
	 * Captured at class load. execute reads the property again.
	 */
	public static final String DEFAULT_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE    = System.getProperty(PROPS_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE,"");

	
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
			
			// inファイル名の指定有無により入力方法選択
			if (cmd.hasOption("in")) {
				// ファイルからDiskBufferにロード
				File file = new File(cmd.getOptionValue("in"));
				payload.load(file);
			} else {
				// 標準入力の入力データチェック
				// 入力データチェック。(入力データなしの場合はヘルプ表示で戻す)
				if (System.in.available() > 0) {
					// 標準入力からDisckBufferにロード
					File inFile = CommonUtil.loadFileFromStdin(workDir);
					payload.attach(inFile);
				} else {
					optHandler.printHelp();
					return rc;
				}
			}
			
			if (cmd.hasOption("out")) {
				// ファイル出力時プロパティセット
				properties.setProperty("filewriter.output.path", cmd.getOptionValue("out"));
			} else {
				// 標準出力時のプロパティセット
				properties.setProperty("filewriter.output.path", "filewriter.value.output.path.stdout");
			}
			message.getProperties().setProperty("filewriter.input.encoding", "UTF-8");
			message.getProperties().setProperty("filewriter.output.encoding", "UTF-8");
			
			// 変換処理プロパティセット
			properties.setProperty("xslttransformer.xslt.file", System.getProperty(PROPS_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE, DEFAULT_CREATE_REGISTER_REQUEST_XSLT_TEMPLATE));
			properties.setProperty("xslttransformer.indent", "yes");
			
			CSVSchemaReader csvSchemaReader = new CSVSchemaReader();
			XslTransformer transformer = new XslTransformer();
			FileWriter fileWriter = new FileWriter();
			
			message.setProcessorList(new ArrayList<>());
			message.getProcessorList().add(csvSchemaReader);
			// The transformer is always built but added only with -register. So the processor list
			// holds two or three entries.
			if (cmd.hasOption("register")) {
				message.getProcessorList().add(transformer);
			}
			message.getProcessorList().add(fileWriter);
						
			message.send();
			
			// Disposal is skipped under -debug so intermediate data stays available. It runs only
			// after send returns normally.
			if(message.isVerboseMode() == false && message.getPayload() != null){
				message.getPayload().dispose();
			}
			
			rc = true;
		}catch(Exception e){
			// Any exception is printed and false is returned, which onStart turns into exit code
			// 1.
			e.printStackTrace();
		}
		return rc;
	}
}
