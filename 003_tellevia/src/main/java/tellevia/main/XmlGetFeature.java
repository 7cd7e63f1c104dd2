/*
 * Command-line tool that runs a WFS GetFeature query against a MISP server, either once or
 * repeatedly at a fixed interval. execute checks the options and picks the request source: a -in
 * file, a request built from a -checkFeature name, or XML piped on standard input. processFile
 * runs each query as two sends of one StandardMessage. The first send passes the request through a
 * filter reader, the SOAP client and a built-in filter; the second reduces the reply with an XSLT
 * template and writes it out. With -diff, the MostRecentTransactionID from each reply is stored in
 * an instance field and added to the next request.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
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
 * MISP操作
 */
public class XmlGetFeature extends StandardApplication {

    private static Log log = LogFactory.getLog( XmlGetFeature.class );

    /**
     * Directory from system.work.path; request files generated from a feature name or copied from
     * standard input are created here.
     */
    protected static File workDir = new File( System.getProperty( "system.work.path" ) );


    ///////////////////////////////////////////////////////////////////////////
    // アプリケーション開始

    /**
     * アプリケーション開始処理
     */
    protected int onStart( String[] parameters ) {
        boolean rc = execute( parameters );
        // Returns 0 when execute succeeds and 1 otherwise.
        return ( rc ) ? ( 0 ) : ( 1 );
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * 検索を行いトランザクションID付き結果取得するXMLを取得するXSLTテンプレートの設定プロパティ
     */
    public static final String PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE =
        "xmlgetfeature.retrieve.soap.body.xslt.template";
    /**
     * デフォルトの、検索を行いトランザクションID付き結果取得するXMLを取得するXSLTテンプレート
     */
    public static final String DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE =
        System.getProperty( PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE, "" );

    /**
     * トランザクションIDを追加するXMLを取得するXSLTテンプレートの設定プロパティ
     */
    public static final String PROPS_ADD_TRANSACTION_XSLT_TEMPLATE =
        "xmlgetfeature.add.transaction.xslt.template";
    /**
     * デフォルトのトランザクションIDを追加するXMLを取得するXSLTテンプレート
     */
    public static final String DEFAULT_ADD_TRANSACTION_XSLT_TEMPLATE =
        System.getProperty( PROPS_ADD_TRANSACTION_XSLT_TEMPLATE, "" );

    /**
     * アプリケーション実行
     */
    public boolean execute( String[] parameters ) {

        boolean rc = false;

        try {
            CommandLineHandler optHandler =
                (CommandLineHandler)( SystemContext.getBean( "commandLineHelper" ) );
            CommandLine cmd = optHandler.getCommandLineObject( parameters );
            // A null CommandLine means the arguments did not parse, so help is printed and the run
            // fails.
            if ( cmd == null ) {
                optHandler.printHelp();
                return ( rc );
            }
            // サーバ指定必須
            if ( ! cmd.hasOption( "host" ) ) {
                optHandler.printHelp();
                return ( rc );
            }
            //===================================================================
            // コマンド引数処理
            File inFile = null;
            CommonUtil.FeatureName featureName = null;
            // Source priority: -in wins over -checkFeature, and standard input is used only when
            // neither is given. With neither option and System.in.available() reporting no bytes,
            // help is printed instead.
            if ( cmd.hasOption( "in" ) ) {
                // 問い合わせXML指定あり(GetFeatureXMLファイル)
                inFile = new File( cmd.getOptionValue( "in" ) );
            } else if ( cmd.hasOption( "checkFeature" ) ) {
                // feature名チェック(形式チェック)
                featureName = CommonUtil.getFeatureName(
                    cmd.getOptionValue( "checkFeature" ), null );
                // getFeatureName returns null for a name whose format it rejects, which ends the
                // run with false.
                if ( featureName == null ) {
                    log.error( "feature名形式不正" );
                    return ( rc );
                }
            } else if ( System.in.available() <= 0 ) {
                // 問い合わせXMLが指定されていない場合標準入力から取得
                optHandler.printHelp();
                return ( rc );
            }
            String outFile = null;
            if ( cmd.hasOption( "out" ) ) {
                outFile = cmd.getOptionValue( "out" );
            }
            // With -loop, processFile is repeated until an exception occurs; otherwise a single
            // pass decides the result.
            if ( cmd.hasOption( "loop" ) ) {
                rc = processLoop( cmd, inFile, featureName, outFile );
            } else {
                rc = processFile( cmd, inFile, featureName, outFile );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return ( rc );
    }

    // 差分取得用
    private String currTransactionID = null;

    /**
     * 指定した間隔でGetFeatureを行う
     */
    private boolean processLoop( CommandLine cmd, 
        File inFile, CommonUtil.FeatureName featureName, String outFile ) {

        boolean rc = false;

        try {

            // A missing or unparsable -interval silently keeps the 10-second default.
            int interval = 10; // デフォルトのインターバル指定(秒)
            if ( cmd.hasOption( "interval" ) ) {
                try {
                    interval = Integer.parseInt( cmd.getOptionValue( "interval" ) );
                } catch ( Exception e ) {
                    // デフォルト値に移行
                }
            }

            System.out.println( "ループモード開始(時間間隔=" + interval + "秒)" );
            // A request from standard input is read once and sent in every pass.
            if ( inFile == null && featureName == null ) {
                inFile = CommonUtil.loadFileFromStdin( workDir );
            }
            // 永久ループ(とりあえず即実行)
            int cntTime = 0;
            // The loop has no exit condition. It ends only when an exception escapes, such as an
            // interrupted sleep, and the method then returns false. processFile's result is
            // ignored, so a failed pass does not stop later passes.
            for ( ; ; ) {
                cntTime ++;

                String currOutFile = outFile;
                if ( currOutFile != null ) {
                    // The pass number is zero-padded to 8 digits by keeping the last 8 characters.
                    // For example, pass 7 gives "000000007", which becomes "00000007", so out.xml
                    // turns into out.xml.00000007. Without -diff, every pass writes to the same
                    // outFile.
                    String serial = "00000000" + cntTime;
                    if ( cmd.hasOption( "diff" ) ) {
                        currOutFile = currOutFile + "." +
                            serial.substring( serial.length() - 8, serial.length() );
                    }
                }

                processFile( cmd, inFile, featureName, currOutFile );
                System.out.println( "" );
                // The first pass runs at once. Each later pass starts interval seconds after the
                // previous one finished, so passes never overlap.
                Thread.sleep( interval * 1000 ); // インターバル
            }

        } catch ( Exception e ) {
            log.error( "CsvGetFeature ProcessLoop error" );
            e.printStackTrace();
        }

        return ( rc );
    }

    /**
     * 指定したGetFeatureXMLファイルを処理を行う
     */
    private boolean processFile( CommandLine cmd, 
        File inFile, CommonUtil.FeatureName featureName, String outFile ) {

        boolean rc = false;

        try {

            StandardMessage message = new StandardMessage();
            StandardPayload payload = new StandardPayload();
            message.setPayload( payload );

            // Reassigning inFile only affects this call. In loop mode every pass builds a new
            // request file; processLoop has already copied a request from stdin to a file.
            if ( inFile == null ) {
                if ( featureName != null ) {
                    // GetFeatureXMLファイル名が指定されず
                    // feature名が指定された場合
                    inFile = CommonUtil.createGetFeatureRequestXml(
                        workDir, featureName, null, false );
                } else {
                    inFile = CommonUtil.loadFileFromStdin( workDir );
                }
                payload.attach( inFile );
            } else {
                // A user's -in file is loaded into the payload, whereas a generated or
                // standard-input copy under workDir is attached.
                payload.load( inFile );
            }

            message.setVerboseMode( cmd.hasOption( "debug" ) );

            Properties properties = new Properties();
            message.setProperties( properties );

            // MISP SOAP クライアント用設定
            // サーバ
            properties.setProperty( 
                "mispsoapclient.server.host", cmd.getOptionValue( "host" ) );
            properties.setProperty(
                "mispsoapclient.server.port", "5050" );
            // The decision follows -out, but the path written is outFile, which processLoop may
            // have suffixed with a pass number.
            if ( cmd.hasOption( "out" ) ) {
                properties.setProperty(
                    "filewriter.output.path", outFile );
            } else {
                properties.setProperty(
                    "filewriter.output.path", "filewriter.value.output.path.stdout" );
            }

            message.getProperties().setProperty( 
                "filewriter.input.encoding" , "UTF-8" );
            message.getProperties().setProperty( 
                "filewriter.output.encoding" , "UTF-8" );

            //===================================================================
            // misp soap request
            //===================================================================
            GetFeatureFilterReader filterReader = new GetFeatureFilterReader();
            MispSoapClient soapClient = new MispSoapClient();
            BuiltinFilter builtinFilter =
                new BuiltinFilter( 1 );

            message.setProcessorList( new ArrayList() );

            // 差分取得処理
            if ( cmd.hasOption( "diff" ) && currTransactionID != null ) {

                // This branch runs only once an earlier pass in this process has stored an ID, so
                // the first pass of a -diff loop always fetches without it. The parameter list
                // holds a name followed by its value, so the template receives transactionId set
                // to currTransactionID.
                List paramList = new ArrayList();
                paramList.add( "transactionId" );
                paramList.add( currTransactionID );

                XslTransformer addTransactionIdTransformer = new XslTransformer();
                message.getProperties().setProperty( 
                    "xslttransformer.xslt.file", 
                    System.getProperty(
                        PROPS_ADD_TRANSACTION_XSLT_TEMPLATE,
                        DEFAULT_ADD_TRANSACTION_XSLT_TEMPLATE ) );
                addTransactionIdTransformer.setParameterList( paramList );

                // 最初に、トランザクションID付加処理実行
                message.getProcessorList().add( addTransactionIdTransformer );
            }

            // When the transaction step was added above, it stays first, so the ID is inserted
            // before the filter reader handles the request.
            message.getProcessorList().add( filterReader );

            // GetFeatureリクエスト送信
            message.getProcessorList().add( soapClient );

            message.getProcessorList().add( builtinFilter );
            message.send();


            // トランザクションID取得処理(次回実行に備え)
            GetTagValueFilter tagValueFilter = new GetTagValueFilter(
                "http://www.infosharp.org/misp", "MostRecentTransactionID" );

            // Reads the payload as it stands after the first send, looking for
            // MostRecentTransactionID in the misp namespace.
            String transactionID = tagValueFilter.getTagValue(
                message.getPayload().getInputStream() );
            // A null result keeps the previous ID, so a reply without the tag does not reset -diff
            // to a full fetch.
            if ( transactionID != null ) {
                currTransactionID = transactionID;
            }


            //===================================================================
            // retrieve request
            //===================================================================

            XslTransformer soapBodyTransformer = new XslTransformer();
            FileWriter fileWriter = new FileWriter();

            // Both XslTransformer steps read the same xslttransformer.xslt.file key. That is why
            // the key is overwritten only after the first send has used the transaction template.
            message.getProperties().setProperty( 
                "xslttransformer.xslt.file", 
                System.getProperty(
                    PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE,
                    DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE ) );

            // A new list replaces the first-phase processors, while the message, its payload and
            // its properties carry over into the second send.
            message.setProcessorList( new ArrayList() );
            // 最初に、トランザクションID付きレスポンスSOAPのボディ取出
            message.getProcessorList().add( soapBodyTransformer );
            // 最後に、GetFeature結果をファイル(最終的ユーザ)へ出力
            message.getProcessorList().add( fileWriter );
            message.send();


            // With -debug the payload is kept for inspection instead of being disposed of.
            if ( ! message.isVerboseMode() ) {
                if ( message.getPayload() != null ) {
                    message.getPayload().dispose();
                }
            }
            rc = true;
        } catch ( Exception e ) {
            log.error( "CsvGetFeature ProcessFile error" );
            e.printStackTrace();
        }

        return ( rc );
    }
}
