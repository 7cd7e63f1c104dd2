/*
 * Builds a DescribeFeatureType request for one feature name, passes it through a chain of
 * processors on a StandardMessage, and writes the result to a file or to standard output. execute
 * parses the command line and fills message properties keyed by processor name: host, a fixed
 * port, output path, encodings and XSLT template. It then writes the request XML to a work file,
 * attaches that file to the payload, and builds the processor list. The middle step is
 * FeatureTypeFilter when the xpath option is given, and XslTransformer otherwise. Unless debug
 * mode is on, the work files are removed after sending.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.MessageException;
import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.misp.FeatureTypeFilter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;
import tellevia.common.CommonUtil.FeatureName;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DescribeFeatureType extends StandardApplication {
    private static Log log = LogFactory.getLog(DescribeFeatureType.class);
    /**
     * Directory that holds the request XML work file; it is read once at class load from the
     * system.work.path property.
     */
    protected static File workDir = new File(System.getProperty("system.work.path"));

    public static final String PROPS_RETRIEVE_SCHEMA_XSLT_TEMPLATE= "describefeaturetype.retrieve.schema.xslt.template";
    /**
     * Captured once at class load, empty string if the property is unset. execute reads the
     * property again and falls back to this value.
     */
    public final static String DEFAULT_RETRIEVE_SCHEMA_XSLT_TEMPLATE= System.getProperty(PROPS_RETRIEVE_SCHEMA_XSLT_TEMPLATE,"");

    /**
     * Maps the result of execute to an exit status: 0 on success, 1 on any failure.
     */
    protected int onStart(String[] parameters) {
        boolean rc = execute(parameters);
        return (rc ? 0 : 1);
    }

    /**
     * Returns true only when parsing, request creation, sending and cleanup all finish without an
     * exception; every early exit returns the initial false.
     */
    public boolean execute(String[] parameters){
        boolean rc = false;

        try {
            // The commandLineHelper bean parses the arguments; a null result means they could not
            // be parsed, so help is printed and the run fails.
            CommandLineHandler optHandler = (CommandLineHandler) SystemContext.getBean("commandLineHelper");
            CommandLine cmd = optHandler.getCommandLineObject(parameters);
            if (cmd == null) {
                optHandler.printHelp();
                return rc;
            }

            // StandardMessageとPayloadを生成
            StandardMessage message = new StandardMessage();
            StandardPayload payload = new StandardPayload();
            message.setPayload(payload);
            message.setProperties(new Properties());
            message.setVerboseMode(cmd.hasOption("debug"));

            Properties properties = message.getProperties();

            // 各種オプションを渡す。
            // Serverのホスト名
            if (cmd.hasOption("host")==true) {
                // The host option is required; without it help is printed and execute returns
                // false before anything is built.
                properties.setProperty("mispsoapclient.server.host", cmd.getOptionValue("host"));
            }
            else {
                optHandler.printHelp();
                return rc;
            }
            // The port is always 5050; no option changes it.
            properties.setProperty("mispsoapclient.server.port", "5050");

            // 出力ファイル名
            // 指定しない場合、標準出力
            if (cmd.hasOption("out")) {
                properties.setProperty("filewriter.output.path", cmd.getOptionValue("out"));
            }
            else {
                properties.setProperty("filewriter.output.path", "filewriter.value.output.path.stdout");
            }

            // 入出力文字コード
            message.getProperties().setProperty("filewriter.input.encoding", "UTF-8");
            message.getProperties().setProperty("filewriter.output.encoding", "UTF-8");

            // DescribeFeatureTypeのフィーチャ名
            // フィーチャ名が指定がない場合はエラー終了
            if (cmd.getArgs().length < 1) {
                optHandler.printHelp();
                return rc;
            }
            // The first positional argument is the feature name, for example "Road"; a missing
            // name prints help and fails.
            String name = cmd.getArgs()[0];

            // DescribeFeatureTypeのネームスペース
            // ネームスペースの指定がない場合、null
            String targetNS = null;
            if (cmd.getArgs().length > 1) {
                // An optional second positional argument supplies the namespace; extra arguments
                // beyond two are ignored.
                targetNS = cmd.getArgs()[1];
            }

            // フィーチャ名をパースし、ネームスペースがあるか確認
            FeatureName featureName = CommonUtil.getFeatureName(name,targetNS);
            // getFeatureName returns null for a name it cannot parse, which is logged and ends the
            // run with false.
            if (featureName==null) {
                log.error("feature名形式不正");
                return rc;
            }

            // DescribeFeatureType要求メッセージXMLファイル作成
            File requestXmlFile = createDescribeFeatureRequestXml(featureName);
            // The request file becomes the payload content, and the SOAP client at the head of the
            // list receives it.
            payload.attach(requestXmlFile);

            // XSLTテンプレートの指定
            properties.setProperty("xslttransformer.xslt.file", System.getProperty(PROPS_RETRIEVE_SCHEMA_XSLT_TEMPLATE,DEFAULT_RETRIEVE_SCHEMA_XSLT_TEMPLATE));

            // 処理に必要なインスタンス生成
            MispSoapClient soapClient = new MispSoapClient();
            XslTransformer transformer = new XslTransformer();
            FileWriter fileWriter = new FileWriter();
            FeatureTypeFilter featureTypeFilter = new FeatureTypeFilter();

            // 処理リスト作成
            // xpathオプション指定時はFeatureTypeFilter、それ以外はXslTransformer
            message.setProcessorList(new ArrayList<>());
            // List order is the SOAP client, then either the filter or the transformer, then the
            // file writer.
            message.getProcessorList().add(soapClient);
            if (cmd.hasOption("xpath")) {
                message.getProcessorList().add(featureTypeFilter);
            } else {
                message.getProcessorList().add(transformer);
            }
            message.getProcessorList().add(fileWriter);

            // The work files are removed also when a step fails.
            try {
                message.send();
            } finally {
                // In debug mode the payload and the request file are kept so they can be inspected
                // after the run.
                if (!message.isVerboseMode() && message.getPayload() != null) {
                    message.getPayload().dispose();
                }

                if (!message.isVerboseMode()) {
                    // テンポラリファイルの削除
                    requestXmlFile.delete();
                }
            }

            // This line is reached only if send and the cleanup in finally threw nothing; an
            // exception is printed and leaves rc false.
            rc=true;
        }catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * DescribeFeatureType要求メッセージXMLファイル作成
     * @param featureName	フィーチャ名
     * @return	要求メッセージXMLファイル
     * @throws MessageException 要求メッセージファイルの作成に失敗
     * @throws ProcessorException 要求メッセージファイルの作成に失敗
     * @throws IOException 要求メッセージファイルの作成に失敗
     * @throws UnsupportedEncodingException 要求メッセージファイルの作成に失敗
     */
    protected File createDescribeFeatureRequestXml(FeatureName featureName) throws MessageException, ProcessorException, UnsupportedEncodingException, IOException {
        // The same charset names the XML declaration's encoding and encodes the bytes below, so
        // the declared and actual encodings agree.
        String internalCharset = System.getProperty("system.internal.encoding");

        // The type name is bound to prefix ns, declared with the target namespace. For example,
        // namespace urn:x and type Road give <misp:TypeName
        // xmlns:ns="urn:x">ns:Road</misp:TypeName>.
        String msg = new StringBuffer("<?xml version='1.0' encoding='")
        .append(internalCharset)
        .append("'?><")
        .append("misp")
        .append(":DescribeFeatureType ")
        .append("xmlns")
        .append(":")
        .append("misp")
        .append("='")
        .append("http://www.infosharp.org/misp")
        .append("'><")
        .append("misp")
        .append(":TypeName ")
        .append("xmlns")
        .append(":ns=\"")
        .append(featureName.getTargetNS())
        .append("\">ns:")
        .append(featureName.getTypeName())
        .append("</")
        .append("misp")
        .append(":TypeName></")
        .append("misp")
        .append(":DescribeFeatureType>")
        .toString();

        // The encoded request is written to a file under workDir; execute deletes it after sending
        // unless debug mode is on.
        File requestFile = CommonUtil.loadFileFromBuffer(msg.getBytes(internalCharset),workDir);
        return requestFile;
    }

}
