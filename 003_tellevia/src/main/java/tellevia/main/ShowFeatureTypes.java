/*
 * Command-line tool that sends a fixed WFS GetCapabilities request to a MISP server over SOAP,
 * turns the reply into text with an XSLT template, and writes it to a file or to standard output.
 * execute reads the options and fills the one Properties object on a StandardMessage with the
 * host, a fixed port, the output path and encodings, and the template settings. It then writes the
 * request XML to a work file, attaches that file to the payload, and sends the message through a
 * three-step processor list. With -debug the work files are left in place.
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

public class ShowFeatureTypes extends StandardApplication {

    /**
     * Directory named by the system.work.path property, read once when the class loads; the
     * request XML is written here as a temporary file.
     */
    protected static File workDir = new File( System.getProperty( "system.work.path" ) );

    ///////////////////////////////////////////////////////////////////////////
    // アプリケーション開始

    /**
     * アプリケーション開始処理
     */
    protected int onStart( String[] parameters ) {
        // Turns execute's boolean into a status code: 0 on success, 1 when execute returns false.
        boolean rc = execute( parameters );
        return ( rc ) ? ( 0 ) : ( 1 );
    }

    //////////////////////////////////////////////////////////////////////

    public static final String PROPS_WFS2TEXT_XSLT_TEMPLATE =
        "showfeaturetypes.wfs2text.xslt.template";
    /**
     * Fallback for the template path: the same system property, read once at class load. The
     * lookup in execute differs from it only if the property changes after loading.
     */
    public static final String DEFAULT_WFS2TEXT_XSLT_TEMPLATE =
        System.getProperty( PROPS_WFS2TEXT_XSLT_TEMPLATE, "" );


    /**
     * アプリケーション実行
     */
    public boolean execute( String[] parameters ) {

        boolean rc = false;

        try {
            CommandLineHandler optHandler =
                (CommandLineHandler)( SystemContext.getBean( "commandLineHelper" ) );
            CommandLine cmd = optHandler.getCommandLineObject( parameters );
            // A null CommandLine means the arguments could not be parsed, so help is printed and
            // false is returned.
            if ( cmd == null ) {
                optHandler.printHelp();
                return ( rc );
            }

            StandardMessage message = new StandardMessage();
            StandardPayload payload = new StandardPayload();
            message.setPayload( payload );

            message.setProperties( new Properties() );
            message.setVerboseMode( cmd.hasOption( "debug" ) );

            //===================================================================
            // misp soap client

            { // プロパティの設定
                Properties properties = message.getProperties();
                // サーバ
                if ( ! cmd.hasOption( "host" ) ) {
                    optHandler.printHelp();
                    return ( rc );
                } 
                properties.setProperty( 
                    "mispsoapclient.server.host", cmd.getOptionValue( "host" ) );
                // Only the host comes from the command line, and -host is required; the port is
                // always the fixed value.
                properties.setProperty(
                    "mispsoapclient.server.port", "5050" );
                // 出力ファイル
                if ( cmd.hasOption( "out" ) ) {
                    properties.setProperty(
                        "filewriter.output.path", cmd.getOptionValue( "out" ) );
                } else {
                    // Without -out, the output path is set to the marker value
                    // filewriter.value.output.path.stdout instead of a file name.
                    properties.setProperty(
                        "filewriter.output.path", "filewriter.value.output.path.stdout" );
                }
            }

            message.getProperties().setProperty( 
                "filewriter.input.encoding" , "UTF-8" );
            message.getProperties().setProperty( 
                "filewriter.output.encoding" , "UTF-8" );

            // 機能タイプリストを取得するXMLを送信するデータとする
            String internalCharset = System.getProperty( "system.internal.encoding" );
            String msg = 
                "<?xml version='1.0' encoding='UTF-8'?>" +
                "<misp:GetCapabilities version='1.0.0' service='WFS' " +
                "xmlns='http://www.opengis.net/wfs' " +
                "xmlns:misp='http://www.infosharp.org/misp'/>";
            // The request text is encoded with the charset named by system.internal.encoding and
            // written to a new file under workDir. The finally block below deletes this same File
            // object.
            File requestXmlFile = CommonUtil.loadFileFromBuffer(
                msg.getBytes( internalCharset ), workDir );
            payload.attach( requestXmlFile );

            // XSLT変換(WFSの結果→変換結果)
            { // プロパティの設定
                Properties properties = message.getProperties();
                // テンプレートファイル
                properties.setProperty( 
                    "xslttransformer.xslt.file", 
                    System.getProperty(
                        PROPS_WFS2TEXT_XSLT_TEMPLATE,
                        DEFAULT_WFS2TEXT_XSLT_TEMPLATE ) );
                properties.setProperty( 
                    "xslttransformer.omit.xml.declaration", "yes" );
                properties.setProperty( 
                    "xslttransformer.indent", "no" );
            }


            MispSoapClient soapClient = new MispSoapClient();
            XslTransformer transformer = new XslTransformer();
            FileWriter fileWriter = new FileWriter();

            // The list order sets the step order: SOAP client first, then XSLT transformer, then
            // file writer. All three share the message's one Properties object filled above.
            message.setProcessorList( new ArrayList() );
            message.getProcessorList().add( soapClient );
            message.getProcessorList().add( transformer );
            message.getProcessorList().add( fileWriter );
            // The work files are removed also when sending fails.
            try {
                message.send();
            } finally {
                // With -debug neither the payload nor the request file is disposed of, so both
                // stay as they are for inspection.
                if ( ! message.isVerboseMode() ) {
                    if ( message.getPayload() != null ) {
                        message.getPayload().dispose();
                    }
                }
                if ( ! message.isVerboseMode() ) {
                    requestXmlFile.delete();
                }
            }
            // Reached only if send returns without throwing. Any exception, including one thrown
            // during setup, is printed and leaves rc false.
            rc = true;

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return ( rc );
    }

}
