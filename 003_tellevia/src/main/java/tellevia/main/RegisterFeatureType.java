/*
 * Command-line tool that sends a feature type registration request to a server and writes the
 * reply. It builds a StandardMessage whose payload comes from an input file or standard input, and
 * fills its properties with the server host, port 5050, output path and UTF-8 encodings. It then
 * queues an XSLT transformer, the SOAP client, an optional XPath filter and a file writer in that
 * order and calls send, which runs them over the payload.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.misp.XpathFilter;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

public class RegisterFeatureType extends StandardApplication {

    /**
     * Requires the system.work.path property; content read from standard input is saved as a file
     * under this directory.
     */
    protected static File workDir = new File(System
            .getProperty("system.work.path"));

    // 型登録要求XSLTテンプレート
    public static final String PROPS_CREATE_REQUEST_XSLT_TEMPLATE = "registerfeaturetype.create.register.request.xslt.template";
    // 型登録要求XSLTテンプレート
    public static final String DEFAULT_PROPS_CREATE_REQUEST_XSLT_TEMPLATE = System
            .getProperty(PROPS_CREATE_REQUEST_XSLT_TEMPLATE, "");

    protected int onStart(String[] parameters) {
        boolean rc = execute(parameters);
        return rc ? 0 : 1;
    }

    /**
     * Returns true only when the message has been sent without an exception; a parse failure,
     * missing host or missing input prints help and returns false.
     */
    public boolean execute(String[] parameters) {
        boolean rc = false;
        try {
            // カマンド引数の解析
            CommandLineHandler optHandler = (CommandLineHandler) SystemContext
                    .getBean("commandLineHelper");
            CommandLine cmd = optHandler.getCommandLineObject(parameters);

            if (cmd == null) {
                // ヘルプ情報の出力
                optHandler.printHelp();
                return rc;
            }
            // XMLメッセージ開始処理
            // メッセージを生成
            StandardMessage message = new StandardMessage();
            // ペイロードを生成
            StandardPayload payload = new StandardPayload();
            message.setPayload(payload);
            // 設定情報を格納するコレクションオブジェクトを初期化
            message.setProperties(new Properties());
            // デバッグ情報出力モード
            message.setVerboseMode(cmd.hasOption("debug"));
            // プロパティを取得
            Properties properties = message.getProperties();
            // サーバホスト名
            if (cmd.hasOption("host")) {
                // The host option is required; the port is fixed at 5050 and cannot be changed
                // from the command line.
                properties.setProperty("mispsoapclient.server.host",
                        cmd.getOptionValue("host"));
            } else {
                // ヘルプ情報の出力
                optHandler.printHelp();
                return rc;
            }
            // サーバポート
            properties.setProperty("mispsoapclient.server.port", "5050");
            // 入力について
            if (cmd.hasOption("in")) {
                // コマンドラインオプションで指定された入力ファイルのパスからファイルを取得
                File file = new File(cmd.getOptionValue("in"));
                // ファイルを読み込んで属性を更新
                payload.load(file);
            } else if (System.in.available() > 0) {
                // 標準入力から内容をファイルに保存して属性を更新
                File file = CommonUtil.loadFileFromStdin(workDir);
                payload.attach(file);
            } else {
                // ヘルプ情報の出力
                optHandler.printHelp();
                return rc;
            }
            // 出力について
            if (cmd.hasOption("out")) // 利用者により出力先が指定された場合
            {
                // 指定された出力先を交換プロセッサ設定値に適用して、
                // 出力先を変更
                properties.setProperty("filewriter.output.path",
                        cmd.getOptionValue("out"));
            } else // 利用者により出力先が指定されない場合
            {
                // 出力先に標準出力を設定
                properties.setProperty("filewriter.output.path",
                        "filewriter.value.output.path.stdout");
            }
            // 入力情報のエンコーディング
            message.getProperties().setProperty("filewriter.input.encoding",
                    "UTF-8");
            // 出力情報のエンコーディング
            message.getProperties().setProperty("filewriter.output.encoding",
                    "UTF-8");

            // SOAPサーバとの交換プロセッサインスタンスを生成
            MispSoapClient soapClient = new MispSoapClient();

            //ファイル保存　プロセッサインスタンスを生成
            FileWriter fileWriter = new FileWriter();

            //　部分抽出　プロセッサインスタンスを生成
            XpathFilter xpathFilter = new XpathFilter();

            // XML整形内容を記述した変換スタイルシートを適用するプロセッサインスタンスを生成
            XslTransformer transformer = new XslTransformer();

            // プロセッサ実行列を生成
            message.setProcessorList(new ArrayList());
            // setup the xslt.file
            message.getProperties().setProperty("xslttransformer.xslt.file",
                    System.getProperty(PROPS_CREATE_REQUEST_XSLT_TEMPLATE,
                            DEFAULT_PROPS_CREATE_REQUEST_XSLT_TEMPLATE));
            // 属性変換
            message.getProcessorList().add(transformer);
            // データ提供
            message.getProcessorList().add(soapClient);
            // 部分抽出
            if (cmd.hasOption("xpath")) {
                // The filter runs between the SOAP call and the writer only when the xpath option
                // is given.
                message.getProcessorList().add(xpathFilter);
            }
            // 保存
            message.getProcessorList().add(fileWriter);
            // XMLメッセージ処理実行
            message.send();
            // デバグ情報出力モード
            if (!message.isVerboseMode() && message.getPayload() != null) {
                // ペイロードの占有するリソースを廃棄
                message.getPayload().dispose();
            }

            rc = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }
}
