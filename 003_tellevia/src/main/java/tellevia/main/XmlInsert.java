/*
 * Command-line tool that inserts XML data into a MISP server. Each input is converted by an XSLT
 * template and sent through the SOAP client, and the reply is written out, optionally reduced
 * first by the same template or by an XPath filter. In single mode the input is a -in file or
 * standard input, and the reply goes to -out or the standard-output marker. In -loop mode
 * processLoop polls an input directory and processes each file whose name matches a pattern. It
 * writes each reply under trash/result and moves the input to the trash folder on success or to
 * trash/error on failure.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MISP操作
 */
public class XmlInsert extends StandardApplication {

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

    protected static File workDir = new File( System.getProperty( "system.work.path" ) );

    /**
     * System property key for the template applied to each input before it is sent.
     */
    public static final String PROPS_XML2WFS_XSLT_TEMPLATE =
        "xmlinsert.xml2wfs.xslt.template";
    /**
     * Fallback read from the same property once at class load, so it differs from the later lookup
     * only if the property changes afterwards.
     */
    public static final String DEFAULT_XML2WFS_XSLT_TEMPLATE =
        System.getProperty( PROPS_XML2WFS_XSLT_TEMPLATE, "" );


    private static Log log = LogFactory.getLog( XmlInsert.class );


    /**
     * アプリケーション実行
     */
    public boolean execute( String[] parameters ) {

        boolean rc = false;

        try {
            CommandLineHandler optHandler =
                (CommandLineHandler)( SystemContext.getBean( "commandLineHelper" ) );
            CommandLine cmd = optHandler.getCommandLineObject( parameters );
            if ( cmd == null ) {
                optHandler.printHelp();
                return ( rc );
            }
            // サーバ指定必須
            if ( ! cmd.hasOption( "host" ) ) {
                optHandler.printHelp();
                return ( rc );
            }
            // In loop mode -in, -out and standard input are ignored, and inputs come from the
            // polled directory instead.
            if ( cmd.hasOption( "loop" ) ) {
                rc = processLoop( cmd );
            } else {
                File inFile = null;
                if ( cmd.hasOption( "in" ) ) {
                    inFile = new File( cmd.getOptionValue( "in" ) );
                } else if ( System.in.available() <= 0 ) {
                    // Without -in, standard input must already report available bytes; otherwise
                    // help is printed and the run fails.
                    optHandler.printHelp();
                    return ( rc );
                }
                String outFile = null;
                if ( cmd.hasOption( "out" ) ) {
                    outFile = cmd.getOptionValue( "out" );
                }
                rc = processFile( cmd, inFile, outFile );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return ( rc );
    }

    /**
     * 処理対象ファイル確認・処理・結果保存
     */
    private boolean processLoop( CommandLine cmd ) {

        boolean rc = false;

        try {
            // パラメータ確認
            int interval = 10;   // デフォルトのインターバル指定(秒)
            // Defaults: poll ./data every 10 seconds for names matching .*.xml, and move processed
            // files under ./trash.
            String inDirPath = "./data";
            String inPattern = ".*.xml";
            String trashDirPath = "./trash";

            if ( cmd.hasOption( "interval" ) ) {
                try {
                    interval = Integer.parseInt( cmd.getOptionValue( "interval" ) );
                } catch ( Exception e ) {
                    // Unlike XmlGetFeature, a malformed -interval stops the run before the loop
                    // starts instead of falling back to the default.
                    log.error( "intervalのパラメータ不正" );
                    return ( rc );
                }
            }
            if ( cmd.hasOption( "inDir" ) ) {
                inDirPath = cmd.getOptionValue( "inDir" );
            }
            if ( cmd.hasOption( "inPattern" ) ) {
                inPattern = cmd.getOptionValue( "inPattern" );
            }
            if ( cmd.hasOption( "trash" ) ) {
                trashDirPath = cmd.getOptionValue( "trash" );
            }

            // インプットフォルダ
            File inDir;
            try {
                inDir = new File( inDirPath );
            } catch ( Exception e ) {
                log.error( "フォルダ「" + inDirPath + "」が存在しません" );
                return ( rc );
            }

            // インプットフォルダ内パターンマッチ用
            Pattern pattern;

            try {
                // The pattern is applied with find(), so it can match anywhere in a file name. For
                // example, .*.xml also matches a.xml.bak and fooxxml, because the dot before xml
                // matches any character.
                pattern = Pattern.compile( inPattern );
            } catch ( Exception e ) {
                log.error( "パターン不正" );
                return ( rc );
            }

            // The result and error folders sit inside the trash folder, so with the defaults
            // replies go to ./trash/result and failed inputs to ./trash/error.
            String resultDirPath = trashDirPath + "/result";
            String errorDirPath = trashDirPath + "/error";

            // trashフォルダ、errorフォルダ、resultフォルダ準備
            try {
                File trashDir = new File( trashDirPath );
                File resultDir = new File( resultDirPath );
                File errorDir = new File( errorDirPath );

                if ( ! trashDir.exists() ) {
                    // フォルダがなければ作成
                    trashDir.mkdirs();
                }
                if ( ! resultDir.exists() ) {
                    // フォルダがなければ作成
                    resultDir.mkdirs();
                }
                if ( ! errorDir.exists() ) {
                    // フォルダがなければ作成
                    errorDir.mkdirs();
                }
            } catch ( Exception e ) {
                log.error( "フォルダ「" + trashDirPath + "」が存在しません" );
                return ( rc );
            }

            System.out.println( "ループモード開始(時間間隔=" + interval + "秒)" );
            // 永久ループ(とりあえず即実行)
            int cntTime = 0;
            for ( ; ; ) {
                cntTime ++;

                // listFiles returns null when inDir is missing or unreadable; that pass then does
                // nothing, and the directory is checked again after the interval.
                File fileList[] = inDir.listFiles();
                if ( fileList != null ) {
                    for ( int cnt = 0; cnt < fileList.length; cnt ++ ) {
                        File currFile = fileList[cnt];
                        Matcher matcher = pattern.matcher( currFile.getName() );
                        if ( matcher.find() ) {
                            // マッチしている場合、処理実行
                            System.out.println( currFile.getAbsolutePath()
                                + "を処理..." );

                            // インサート処理実行
                            rc = processFile( cmd, currFile, 
                                resultDirPath + "/" + currFile.getName() + ".result" );

                            // 処理結果に従い退避先フォルダを決める
                            String out = ( rc ) ? ( "処理成功" ) : ( "処理エラー" );
                            System.out.println( out );
                            // Example: data/a.xml writes its reply to trash/result/a.xml.result
                            // and then moves to trash/a.xml on success or to trash/error/a.xml on
                            // failure. Moving the file out of inDir keeps the next scan from
                            // processing it again.
                            String dstFilePath = 
                                ( rc ) ? 
                                ( trashDirPath + "/" + currFile.getName() ) : 
                                ( errorDirPath + "/" + currFile.getName() );

                            File dstFile = new File( dstFilePath );

                            dstFile.delete(); // 存在しているかもしれないので、一応消す
                            currFile.renameTo( dstFile );

                        }

                    }
                }

                // Sleeps after every scan, so the first scan runs at once. Only an exception ends
                // the loop, and the method then returns whatever rc held from the last processed
                // file.
                Thread.sleep( interval * 1000 ); // インターバル
            }

        } catch ( Exception e ) {
            log.error( "XmlInsert ProcessLoop error" );
            e.printStackTrace();
        }

        return ( rc );
    }

    /**
     * 指定したファイルを処理を行う
     */
    private boolean processFile( CommandLine cmd, File inFile, String outFile ) {

        boolean rc = false;

        try {

            StandardMessage message = new StandardMessage();
            StandardPayload payload = new StandardPayload();
            message.setPayload( payload );

            // A null inFile means single mode without -in: standard input is copied to a work file
            // and attached, whereas a named file is loaded.
            if ( inFile == null ) {
                inFile = CommonUtil.loadFileFromStdin( workDir );
                payload.attach( inFile );
            } else {
                payload.load( inFile );
            }

            message.setVerboseMode( cmd.hasOption( "debug" ) );

            Properties properties = new Properties();
            message.setProperties( properties );


            properties.setProperty( 
                "mispsoapclient.server.host", cmd.getOptionValue( "host" ) );
            properties.setProperty(
                "mispsoapclient.server.port", "5050" );
            // The output path depends on outFile itself, so the .result paths passed in by
            // processLoop are used even without -out.
            if ( outFile != null ) {
                properties.setProperty(
                    "filewriter.output.path", outFile );
            } else {
                properties.setProperty(
                    "filewriter.output.path", "filewriter.value.output.path.stdout" );
            }

            // The template path is read from the system property on each call, falling back to the
            // value captured at class load.
            properties.setProperty( 
                "xslttransformer.xslt.file", 
                System.getProperty(
                    PROPS_XML2WFS_XSLT_TEMPLATE,
                    DEFAULT_XML2WFS_XSLT_TEMPLATE ) );

            //===================================================================
            // insert request
            //===================================================================

            XslTransformer transformer = new XslTransformer();
            MispSoapClient soapClient = new MispSoapClient();
            FileWriter fileWriter = new FileWriter();

            // Created on every call but added to the list only when -xpath is given.
            XpathFilter xpathFilter = new XpathFilter();

            // First send: the input goes through the template and then the SOAP client.
            message.setProcessorList( new ArrayList() );
            message.getProcessorList().add( transformer );
            message.getProcessorList().add( soapClient );
            message.send();


            //===================================================================
            // post insert
            //===================================================================
            message.setProcessorList( new ArrayList() );

            // The second send reuses the message, so it starts from the payload left by the first
            // send. With -onlybody the same transformer instance runs again with the unchanged
            // template setting; the XPath filter follows if requested, and the file writer always
            // comes last.
            if ( cmd.hasOption( "onlybody" ) ) {
                // 結果のBODYのみ必要

                // XSLT変換(レスポンスのSOAPリクエスト→結果ファイル)
                message.getProcessorList().add( transformer );
            }

            if ( cmd.hasOption( "xpath" ) ) {
                message.getProcessorList().add( xpathFilter );
            }

            message.getProcessorList().add( fileWriter );
            message.send();

            if ( ! message.isVerboseMode() ) {
                if ( message.getPayload() != null ) {
                    message.getPayload().dispose();
                }
            }
            // An exception in either send skips this line and returns false, which makes
            // processLoop move the input to the error folder.
            rc = true;
        } catch ( Exception e ) {
            log.error( "XmlInsert ProcessFile error" );
            e.printStackTrace();
        }

        return ( rc );
    }

}
