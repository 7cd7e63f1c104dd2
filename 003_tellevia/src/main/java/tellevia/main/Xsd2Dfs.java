/*
 * Command-line tool that converts a MISP schema from an XML schema file into a CSV file. execute
 * takes the input and output paths as the first two positional arguments, loads the schema with
 * MispSchemaXml and saves it with MispSchemaCsv. It returns true only when both the load and the
 * save succeed.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.processor.csv.MispSchema;
import tellevia.bus.processor.csv.MispSchemaCsv;
import tellevia.bus.processor.csv.MispSchemaXml;

import java.io.File;

import org.apache.commons.cli.CommandLine;

/**
 * XMLスキーマ→CSVスキーマ変換
 */
public class Xsd2Dfs extends StandardApplication {

    ///////////////////////////////////////////////////////////////////////////
    // アプリケーション開始

    /**
     * アプリケーション開始処理
     */
    protected int onStart( String[] parameters ) {
        boolean rc = execute( parameters );
        return ( rc ) ? ( 0 ) : ( 1 );
    }

    //////////////////////////////////////////////////////////////////////

    protected static File workDir = new File( System.getProperty( "system.work.path" ) );

    /**
     * アプリケーション実行
     */
    public boolean execute( String[] parameters ) {

        boolean rc = false;

        try {
            CommandLineHandler optHandler =
                (CommandLineHandler)( SystemContext.getBean( "commandLineHelper" ) );
            CommandLine cmd = optHandler.getCommandLineObject( parameters );
            // An unparsable command line prints help and fails.
            if ( cmd == null ) {
                optHandler.printHelp();
                return ( rc );
            }
            // 入力ファイルと出力ファイルは指定必須
            if ( cmd.getArgs().length < 2 ) {
                optHandler.printHelp();
                return ( rc );
            }
            // The first positional argument is the input path and the second is the output path;
            // any further arguments are ignored.
            String inFile = cmd.getArgs()[0];
            String outFile = cmd.getArgs()[1];

            // 変換処理

            MispSchemaCsv csvAccess = new MispSchemaCsv();
            MispSchemaXml xmlAccess = new MispSchemaXml();

            MispSchema schema = xmlAccess.loadSchemaFromXml( inFile );
            // A null schema means loading failed, so a read-failure message is printed and false
            // is returned.
            if ( schema != null ) {
                // The CSV is written in Shift_JIS, with ',', '"' and '#' passed as the three
                // character settings; a false result means the write failed.
                boolean result = csvAccess.saveSchemaToCsv( 
                        schema, outFile, "Shift_JIS", ',', '"', '#' );
                if ( result ) {
                    // 変換成功
                    rc = true;
                } else {
                    System.out.println( "ファイル書き込み失敗" );
                }
            } else {
                System.out.println( "ファイル読み込み失敗" );
            }

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return ( rc );
    }
}
