/*
 * Turns a bus message's XML payload into text through an XSLT template, makes the result the
 * message's new payload, and writes it to standard output or to a file. process picks the
 * template, output encoding and output path, preferring message properties over instance fields
 * seeded from system properties. It runs xml2csv into a temporary .csv file in the work directory
 * and attaches that file to a new payload before writing it out. An output path equal to
 * VALUE_OUTPUT_PATH_STDOUT, which is also the default, sends the text to System.out.
 */
package tellevia.bus.processor.csv;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>CSVファイル出力処理</b><br>
 * 本クラスはCSVX形式のXMLファイルを読み込み、CSVファイル形式に変換する。<br>
 * <br>
 * CSVXの形式<br>
 * <tt>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt; <br>
 * &lt;csvx:data xmlns:csvx="..."&gt; <br>
 * &lt;csvx:row count="1"&gt; <br>
 * &lt;csvx:column pos="1" name="[カラム名称]"&gt;[値]&lt;/csvx:column&gt; <br>
 * &lt;csvx:column pos="2" name="[カラム名称]"&gt;[値]&lt;/csvx:column&gt; <br>
 * （繰り返し）<br>
 * &lt;/csvx:row&gt; <br>
 * （繰り返し）<br>
 * &lt;/csvx:data&gt; <br>
 * </tt><br>
 * 「data」要素直下の「row」要素毎に一行に書き出す。<br>
 * <br>
 * 出力するCSVファイルの文字コードは、プロバティ「csvfilewriter.output.encoding」に設定が無い場合、
 * システムプロバティ「system.os.encoding」に指定される文字コードを使用られます。<br>
 * <br>
 * システムプロバティの設定は以下のように設定されます。<br>
 * <code>
 * 出力CSVファイルの文字コード<br>
 * csvfilewriter.output.encoding=<br>
 * </code>
 * <br>
 * プロセッサ設定時の設定方法は以下の通りまでXMLに宣言してください。<br>
 * <br>
 * <b>XML記述例</b><br>
 * <tt><br>
 * &lt;processor<br>
 * class="tellevia.bus.processor.csv.CSVFileWriter"&gt;<br>
 * &lt;property id="csvfilewriter.output.encoding" value="<b>SHIFT_JIS</b>" /&gt;<br>
 * &lt;/processor&gt; <br>
 * </tt><br>
 * 
 * <br>
 * 本処理においてプロバティ指定された場合は、システムプロバティの設定値よりも優先されます。<br>
 * プロバティ指定の対応キーワードは、<br>
 * <ul>
 * <li>csvfilewriter.output.encoding：出力するCSVファイルの文字コード
 * <li>csvfilewriter.xslt.csvx2csv.template：CSVX→CSVへのデータ変換XSLTテンプレート
 * <li>csvfilewriter.output.path：出力するCSVファイルのパス
 * </ul>
 * <br>
 *
 * @see Processor
 */
public class CSVFileWriter implements Processor {

    /** ロガー */
    private static Log log = LogFactory.getLog(CSVFileWriter.class);
    
    ///////////////////////////////
    // プロパティキー
    ///////////////////////////////
    /** システムプロバティ：出力CSVファイルの文字コード */
    public static final String PROPS_OUTPUT_ENCODING = "csvfilewriter.output.encoding";
    /** システムプロバティ：出力CSVファイルのパス */
    public static final String PROPS_OUTPUT_PATH = "csvfilewriter.output.path";
    /** システムプロバティ：XSLTテンプレート */
    public static final String PROPS_XSLT_CSVX2CSV_TEMPLATE = "csvfilewriter.xslt.csvx2csv.template";
    /** 出力CSVファイルのパスに指定される標準出力を表す固定値 */
    public static final String VALUE_OUTPUT_PATH_STDOUT         = "csvfilewriter.value.output.path.stdout";
    
    ///////////////////////////////
    // デフォルト値
    ///////////////////////////////
    /** システムプロバティの値：出力CSVファイルの文字コード */
    public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(
        "csvfilewriter.output.encoding", System.getProperty("system.os.encoding"));
    /** システムプロバティの値：XSLTテンプレート */
    public static final String DEFAULT_XSLT_CSVX2CSV_TEMPLATE = SystemProps.get(
    "csvfilewriter.xslt.csvx2csv.template", "");
    /** システムプロバティの値：出力CSVファイルのパス */
    public static final String DEFAULT_OUTPUT_PATH       = SystemProps.get(
    "csvfilewriter.output.path", "csvfilewriter.value.output.path.stdout");
    
    /** XSLTテンプレート */
    private String csvx2csvTempalte = DEFAULT_XSLT_CSVX2CSV_TEMPLATE;

    /** 出力CSVファイルの文字コード */
    private String outputEncoding = DEFAULT_OUTPUT_ENCODING;

    /** 出力CSVファイルのパス */
    private String outputPath = DEFAULT_OUTPUT_PATH;

    /** 作業用ファイル作成場所 */
    private File workDir = new File(SystemProps.get("system.work.path", "./work"));

    /**
     * Message properties override the settings only for this call; the instance fields are left
     * unchanged.
     */
    public void process(Message message) throws ProcessorException {
        try {
            //システム設定値を読み込む。
            String prop_csvx2csvTempate = csvx2csvTempalte;
            // This value is null when neither csvfilewriter.output.encoding nor the JVM property
            // system.os.encoding is set; the standard-output branch then throws a
            // NullPointerException from OutputStreamWriter, which is wrapped below.
            String prop_outputEncoding  = outputEncoding;
            String prop_outputPath      = outputPath;
            //プロパティの設定値を読み込む。
            if(message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)){
                prop_outputEncoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);
            }
            if(message.getProperties().containsKey(PROPS_XSLT_CSVX2CSV_TEMPLATE)){
                prop_csvx2csvTempate = message.getProperties().getProperty(PROPS_XSLT_CSVX2CSV_TEMPLATE);
            }
            if(message.getProperties().containsKey(PROPS_OUTPUT_PATH)){
                prop_outputPath = message.getProperties().getProperty(PROPS_OUTPUT_PATH);
            }

            // workDir must exist for createTempFile. The file is not deleted, because it becomes
            // the new payload.
            File payloadFile = File.createTempFile(CSVFileWriter.class.getName(), ".csv", workDir);
            // Both streams are closed also when the transform fails.
            try (InputStream in = message.getPayload().getInputStream();
                 OutputStream out = new FileOutputStream(payloadFile)) {
                xml2csv(prop_csvx2csvTempate, in, out, prop_outputEncoding);
            }

            // The payload is replaced before writing out, so a failure while writing still leaves
            // the new payload on the message.
            StandardPayload messageData = new StandardPayload();
            messageData.attach(payloadFile);
            message.setPayload(messageData);

            //内部エンコーディングの取得
            String enc = System.getProperty("system.internal.encoding");
            
            // The path is compared with the marker string, not with a file name.
            if(prop_outputPath.equals(VALUE_OUTPUT_PATH_STDOUT)){
                InputStream getIn = messageData.getInputStream();
                
                InputStreamReader reader = new InputStreamReader(getIn, enc);
                OutputStreamWriter writer = new OutputStreamWriter(System.out, prop_outputEncoding);
                
                char[] buf = new char[1024];
                for (int len; (len = reader.read(buf)) != -1;) {
                    writer.write(buf, 0, len);
                }
                // The writer is flushed and not closed, because closing it would also close
                // System.out.
                writer.flush();

                reader.close();
                getIn.close();
            }else{
                File outputFile = new File(prop_outputPath);
                // An existing file is removed first so that createNewFile can succeed; if the
                // delete fails, createNewFile returns false and the exception below is thrown.
                outputFile.delete();
                
                if(outputFile.createNewFile()){
                    // save receives the internal encoding for reading the payload and the output
                    // encoding for the file.
                    messageData.save(outputFile, enc, prop_outputEncoding);
                }else{
                    ProcessorException cfe = new CSVFileWriterException("An output file was not created.");
                    cfe.fillInStackTrace();
                    throw cfe;
                }
            }
        } catch (Exception e) {
            // Failures, including the CSVFileWriterException thrown by xml2csv, are wrapped again
            // keeping only the message, and the stack trace is taken at this point.
            log.debug(e.getMessage(), e);
            ProcessorException cfe = new CSVFileWriterException(e.getMessage());
            cfe.fillInStackTrace();
            throw cfe;
        }

    }

    /**
     * Runs the template with the XML declaration omitted and no indentation, so out receives only
     * the text the template produces. Exceptions are wrapped without logging; process logs them.
     */
    protected void xml2csv(String xsltTempate, InputStream in, OutputStream out, String outputCharSet) throws ProcessorException{
        try {
            XslTransformer transformer = new XslTransformer();
            transformer.setXsltFile(xsltTempate);
            transformer.setOmitXmlDeclaration("yes");
            transformer.setIndent("no");
            //XSLT変換を行いテキスト形式でStreamに書き出す。
            transformer.process(in, out);

        } catch (Exception e) {
            ProcessorException cfe = new CSVFileWriterException(e.getMessage());
            cfe.fillInStackTrace();
            throw cfe;
        }
    }

    /**
     * CSV生成時の作業ディレクトリを設定する。
     * @param directory 作業ディレクトリ
     */
    public void setWorkDir(File directory){
        // The directory must exist when process runs, or createTempFile throws an IOException.
        this.workDir = directory;
    }

    /**
     * CSV生成時の作業ディレクトリを取得する。
     * @return 作業ディレクトリ
     */
    public File getWorkDir(){
        return this.workDir;
    }

    /**
     * @return csvx2csvTempalte
     */
    public String getCsvx2csvTempalte() {
        return csvx2csvTempalte;
    }
    
    /**
     * @return outputEncoding
     */
    public String getOutputEncoding() {
        return outputEncoding;
    }
    
    /**
     * @param csvx2csvTempalte 設定する csvx2csvTempalte
     */
    public void setCsvx2csvTempalte(String csvx2csvTempalte) {
        this.csvx2csvTempalte = csvx2csvTempalte;
    }
    
    /**
     * @param fileEncoding 設定する outputEncoding
     */
    public void setOutputEncoding(String fileEncoding) {
        this.outputEncoding = fileEncoding;
    }

    /**
     * @return outputPath
     */
    public String getOutputPath() {
        return outputPath;
    }
    
    /**
     * @param outputPath 設定する outputPath
     */
    public void setOutputPath(String outputPath) {
        // A value equal to VALUE_OUTPUT_PATH_STDOUT selects standard output; any other value is a
        // file path that each call to process deletes and recreates.
        this.outputPath = outputPath;
    }
    
}
