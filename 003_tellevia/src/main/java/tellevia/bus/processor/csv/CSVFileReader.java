/*
 * Converts a delimited text stream into an XML document of data, row and column elements, and
 * replaces a bus message's payload with a file holding that XML. process picks the separator,
 * quote, comment, encodings, pretty-print flag and template, taking each from the message
 * properties when present and otherwise from instance fields seeded from system properties, and
 * then calls csv2xml. csv2xml writes the XML to a temporary file in the work directory and splits
 * each line with getColumns, which relies on the recursive pair splitLine and csvLineIndexOf. It
 * then copies that file, or transforms it through XSLT, into the caller's stream. Element names
 * are built from the prefix once at construction, so the prefix and the namespace declaration text
 * must agree.
 */
package tellevia.bus.processor.csv;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serializer.OutputPropertiesFactory;

/**
 * <b>CSVファイル読み込み処理</b><br>
 *
 * システムプロパティの設定は以下のように設定されます。<br>
 * <code>
 * 出力XMLのXML名前空間設定<br>
 * csvfilereader.csvx.namespace=xmlns:csvx="..."
 * 出力XMLのXML名前空間プレフィックス設定<br>
 * csvfilereader.csvx.namespace.prefix=csvx
 * 入力ファイルの文字エンコーディング<br>
 * csvfilereader.input.encoding=UTF-8
 * 出力XMLの文字エンコーディング<br>
 * csvfilereader.output.encoding=UTF-8
 * 出力XMLのprettyPrint（UTF-8以外のXMLを出力する場合は、システムプロパティのcsvfilereader.csvx.prettyprintをtrueに設定する必要があります）<br>
 * csvfilereader.csvx.prettyprint=false
 * 入力CSVファイルのコメント<br>
 * csvfilereader.csvfile.comment=#
 * 入力CSVファイルのセパレータ<br>
 * csvfilereader.csvfile.separator=,
 * 入力CSVファイルのパレンシス<br>
 * csvfilereader.csvfile.parenthesis=\"
 * XSLTテンプレート（プロバティで設定可能）<br>
 * csvfilereader.xslt.copy.template=""
 * </code>
 * <br>
 * また、出力XMLの生成先ディレクトリは、システムプロパティsystem.work.pathで設定されます。<br>
 * <code>
 * system.work.path=./work
 * </code>
 * <br>
 * 本処理においてプロパティ指定された場合は、システムプロパティの設定値よりも優先されます。<br>
 * プロパティ指定の対応キーワードは、<br>
 * <ul>
 * <li>csvfilereader.input.encoding     ：入力ファイルの文字エンコーディング
 * <li>csvfilereader.output.encoding    ：出力XMLの文字エンコーディング
 * <li>csvfilereader.csvfile.separator  ：セパレータ
 * <li>csvfilereader.csvfile.parenthesis：パレンシス
 * <li>csvfilereader.csvfile.comment    ：コメント
 * <li>csvfilereader.csvx.prettyprint   ：XMLのprettyPrint
 * <li>csvfilereader.xslt.copy.template ：XSLTテンプレート
 * </ul>
 * <br>
 * 出力XML例 $LINE_FEED:<br>
 * <code>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;$LINE_FEED
 * &lt;csvx:data xmlns:csvx="..."&gt;$LINE_FEED
 * &lt;csvx:row count="1"&gt;$LINE_FEED
 * &lt;csvx:column pos="1" name="ad"&gt;101&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="2" name="Uad"&gt;102&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="3" name="hpad"&gt;103&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="4" name="dad"&gt;104&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="5" name="inad"&gt;105&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="6" name="id"&gt;106&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="7" name="data"&gt;107&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="8" name="year"&gt;108&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="9" name="month"&gt;109&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="10" name="day"&gt;110&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="11" name="hour"&gt;111&lt;/csvx:column&gt;$LINE_FEED
 * &lt;csvx:column pos="12" name="min"&gt;112&lt;/csvx:column&gt;$LINE_FEED
 * &lt;/csvx:row&gt;$LINE_FEED
 * &lt;/csvx:data&gt;$LINE_FEED
 * </code>
 *
 * @see Processor
 */
public class CSVFileReader
implements Processor {

    /** ロガー */
    private static Log log = LogFactory.getLog(CSVFileReader.class);

    ///////////////////////////////
    // プロパティキー
    ///////////////////////////////
    /** システムプロバティ：出力CSVXのXML名前空間設定（接頭辞も含む） */
    public static final String PROPS_CSVX_NAMESPACE = "csvfilereader.csvx.namespace";
    /** システムプロバティ：出力CSVXのXML名前空間接頭辞 */
    public static final String PROPS_CSVX_NAMESPACE_PREFIX = "csvfilereader.csvx.namespace.prefix";
    /** システムプロバティ：入力ファイルの文字コード */
    public static final String PROPS_INPUT_ENCODING = "csvfilereader.input.encoding";
    /** システムプロバティ：出力XMLの文字コード */
    public static final String PROPS_CSVX_ENCODING  = "csvfilereader.output.encoding";
    /** システムプロバティ：出力XMLのpretty print処理の有効化 */
    public static final String PROPS_CSVX_PRETTYPRINT  = "csvfilereader.csvx.prettyprint";
    /** システムプロバティ：コメント */
    public static final String PROPS_CSVFILE_COMMENT  = "csvfilereader.csvfile.comment";
    /** システムプロバティ：セパレータ */
    public static final String PROPS_CSVFILE_SEPARATOR  = "csvfilereader.csvfile.separator";
    /** システムプロバティ：パレンシス */
    public static final String PROPS_CSVFILE_PARENTHESIS = "csvfilereader.csvfile.parenthesis";
    /** システムプロバティ：XSLTテンプレート */
    public static final String PROPS_XSLT_COPY_TEMPLATE = "csvfilereader.xslt.copy.template";

    ///////////////////////////////
    // デフォルト値
    ///////////////////////////////
    /** システムプロバティの値：出力CSVXのXML名前空間設定（接頭辞も含む） */
    public static final String DEFAULT_CSVX_NAMESPACE = SystemProps.get(
    "csvfilereader.csvx.namespace", "xmlns:csvx=\"http://www.vendor.example/tellevia/csvx\"");
    /** システムプロバティの値：出力CSVXのXML名前空間接頭辞 */
    public static final String DEFAULT_CSVX_NAMESPACE_PREFIX = SystemProps.get(
    "csvfilereader.csvx.namespace.prefix", "csvx");
    /** システムプロバティの値：入力ファイルの文字コード */
    public static final String DEFAULT_INPUT_ENCODING = SystemProps.get(
    "csvfilereader.input.encoding", "UTF-8");
    /** システムプロバティの値：出力XMLの文字コード */
    public static final String DEFAULT_CSVX_ENCODING  = SystemProps.get(
    "csvfilereader.output.encoding", "UTF-8");
    /** システムプロバティの値：出力XMLのpretty print処理の有効化 */
    public static final String DEFAULT_CSVX_PRETTYPRINT  = SystemProps.get(
    "csvfilereader.csvx.prettyprint", "false");
    /** システムプロバティの値：コメント */
    public static final String DEFAULT_CSVFILE_COMMENT  = SystemProps.get(
    "csvfilereader.csvfile.comment", "#");
    /** システムプロバティの値：セパレータ */
    public static final String DEFAULT_CSVFILE_SEPARATOR  = SystemProps.get(
    "csvfilereader.csvfile.separator", ",");
    /** システムプロバティの値：パレンシス */
    public static final String DEFAULT_CSVFILE_PARENTHESIS = SystemProps.get(
    "csvfilereader.csvfile.parenthesis", "\"");
    /** システムプロバティの値：XSLTテンプレート */
    public static final String DEFAULT_XSLT_COPY_TEMPLATE = SystemProps.get(
    "csvfilereader.xslt.copy.template", "");

    /** CSVDATA 名前空間 */
    private String CSVX_NAMESPACE = DEFAULT_CSVX_NAMESPACE;
    /** CSVDATA 名前空間Prefix */
    private String CSVX_PREFIX = DEFAULT_CSVX_NAMESPACE_PREFIX;
    /** データ要素名 */
    private String EL_DATA = CSVX_PREFIX + ":data";
    /** 行要素名 */
    private String EL_ROW = CSVX_PREFIX + ":row";
    /** 列要素名 */
    private String EL_COLUMN = CSVX_PREFIX + ":column";
    /** XSLTテンプレート */
    private String xsltCopyTemplate = DEFAULT_XSLT_COPY_TEMPLATE;

    /** 入力CSVファイルのデフォルトコメントキャラクタ*/
    private char comment = DEFAULT_CSVFILE_COMMENT.charAt(0);
    /** 入力CSVファイルのデフォルトセパレータキャラクタ */
    private char separator = DEFAULT_CSVFILE_SEPARATOR.charAt(0);
    /** 入力CSVファイルのデフォルトパレンシスキャラクタ */
    private char parenthesis = DEFAULT_CSVFILE_PARENTHESIS.charAt(0);

    /** 入力ファイルの文字コード */
    private String inputEncoding = DEFAULT_INPUT_ENCODING;
    /** 出力XMLの文字コード */
    private String outputEncoding = DEFAULT_CSVX_ENCODING;
    /** 出力XMLのpretty print処理の有効化 */
    private boolean prettyPrintMode = Boolean.valueOf(DEFAULT_CSVX_PRETTYPRINT).booleanValue();

    /** 作業用ファイル作成場所 */
    private File workDir = new File(SystemProps.get("system.work.path", "./work"));

    /**
     * CSVX生成時の作業ディレクトリを設定する。
     * @param directory 作業ディレクトリ
     */
    public void setWorkDir(File directory){
        // The directory must exist when process runs, because File.createTempFile throws an
        // IOException for a missing directory; both the payload file in process and the temporary
        // XML in csv2xml are created here.
        this.workDir = directory;
    }

    /**
     * CSVX生成時の作業ディレクトリを取得する。
     * @return 作業ディレクトリ
     */
    public File getWorkDir(){
        return this.workDir;
    }

    /**
     * CSVファイルを読み込みXML形式の内部データに変換する。<br>
     * XMLデータ形式は以下の通りです。<br>
     * <code>
     * &lt;?xml version="1.0" encoding="UTF-8"?&gt; <br>
     * &lt;csvx:data xmlns:csvx="..."&gt; <br>
     * &lt;csvx:row count="対象行の通番数"&gt; <br>
     * &lt;csvx:column pos="対象列位置" name="対象項目名"&gt;対象列内容&lt;/csvx:column&gt; <br>
     * （繰り返し）
     * &lt;/csvx:row&gt; <br>
     * （繰り返し）
     * &lt;/csvx:data&gt; <br>
     * </code>
     * @param in CSVファイルの入力ストリーム
     * @param charSet CSVファイルの文字コード
     * @param out XMLの出力ストリーム
     * @param xmlEncoding prettyPrint時に出力するXMLの文字コード
     * @param separator セパレータ
     * @param parenthesis パレンシス
     * @param comment コメント
     * @param prettyPrint 出力するXMLのprettyPrint
     * @throws ProcessorException
     */
    protected void csv2xml(InputStream in, String charSet, OutputStream out, String xmlEncoding, char separator, char parenthesis, char comment, boolean prettyPrint) throws ProcessorException{
        // This check runs before the try block, so this exception reaches the caller directly and
        // is not re-wrapped by the catch at the end.
        if(in == null || out == null){
            throw new CSVFileReaderException("A source file or a traget file was not found.");
        }
        try{
            BufferedReader reader = null;
            // With a null charSet, InputStreamReader uses the platform default charset.
            if(charSet != null){
                InputStreamReader cnvReader = new InputStreamReader(in, charSet);
                reader = new BufferedReader(cnvReader);
            }else{
                InputStreamReader cnvReader = new InputStreamReader(in);
                reader = new BufferedReader(cnvReader);
            }
            // This intermediate file is deleted only at the end of the successful path.
            File tempOut = File.createTempFile(CSVFileReader.class.getName(), ".xml", workDir);
            OutputStream tempStream = new FileOutputStream(tempOut);
            // The temporary XML and the declaration written below both use the instance field
            // outputEncoding; the xmlEncoding argument takes effect only in the pretty-print
            // branch.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(tempStream, outputEncoding));

            if(reader == null && writer == null){
                throw new CSVFileReaderException("StreamReader or StreamWrtier was not initialized.");
            }
            //XMLの作成
            {
                // No line breaks are written anywhere, so without pretty printing the whole
                // document comes out on one line.
                writer.write("<?xml version=\"1.0\" encoding=\"");
                writer.write(outputEncoding);
                writer.write("\"?>");

                writer.write("<");
                writer.write(EL_DATA);
                writer.write(" ");
                // CSVX_NAMESPACE holds the complete attribute text, including the xmlns:prefix=
                // part, and is written verbatim.
                writer.write(CSVX_NAMESPACE);
                writer.write(">");

                String [] columnRef = null;

                // An empty stream makes readLine return null, and an empty first line has no
                // character 0, so charAt throws in both cases; the catch at the end turns either
                // into a CSVFileReaderException.
                String line = reader.readLine();
                //先頭行のBOMを除外する。
                if(line.charAt(0) == '\uFEFF'){
                    line = line.substring(1);
                }
                //先頭行がコメント行の場合は列名として扱う。
                if(line.charAt(0) == comment){
                    line = line.substring(1);
                    columnRef = getColumns(line, separator, parenthesis);
                }
                // index counts physical lines after the first one and also advances on skipped
                // lines, so counts can have gaps. Example: header, blank line, data line gives the
                // data row count="2".
                int index = 1;
                line = reader.readLine();
                while(line != null){
                    // trim() only decides whether a line is blank; emitted lines keep their
                    // whitespace. Later lines that start with the comment character are dropped
                    // and never read as names.
                    if((line.trim().length() > 0) && (line.charAt(0) != comment)){//空行かコメント行以外の場合のみ対象とする。
                        String [] params = getColumns(line, separator, parenthesis);
                        writer.write("<");
                        writer.write(EL_ROW);
                        writer.write(" count=\"");
                        writer.write(String.valueOf(index));
                        writer.write("\">");
                        for(int i = 0; i < params.length; i++){
                            // A column gets only pos, which is 1-based, when there is no header or
                            // the header is shorter than the row. Example: header a,b and row
                            // 1,2,3 give name="a" pos="1", name="b" pos="2", then pos="3" with no
                            // name.
                            if(columnRef == null || columnRef.length <= i || columnRef[i] == null){
                                writer.write("<");
                                writer.write(EL_COLUMN);
                                writer.write(" pos=\"");
                                writer.write(String.valueOf(i+1));
                                writer.write("\">");
                            }else{
                                writer.write("<");
                                writer.write(EL_COLUMN);
                                writer.write(" name=\"");
                                // Header names go through the same escaping as the values because
                                // they end up inside an attribute.
                                writer.write(MispSchemaXml.escapeXmlString(columnRef[i]));
                                writer.write("\" pos=\"");
                                writer.write(String.valueOf(i+1));
                                writer.write("\">");
                            }
                            //XML形式に変換
                            String columnField = MispSchemaXml.escapeXmlString(params[i]);

                            writer.write(columnField);

                            writer.write("</");
                            writer.write(EL_COLUMN);
                            writer.write(">");
                        }
                        writer.write("</");
                        writer.write(EL_ROW);
                        writer.write(">");
                    }
                    line = reader.readLine();
                    index++;
                }
                writer.write("</");
                writer.write(EL_DATA);
                writer.write(">");
                writer.flush();
                writer.close();
                reader.close();

                //作成されたXMLデータを出力ストリームに書き出す。
                BufferedInputStream xmlInput = new BufferedInputStream(new FileInputStream(tempOut));
                BufferedOutputStream xmlOutput = new BufferedOutputStream(out);
                // Without pretty printing the bytes are copied unchanged, so out receives them in
                // outputEncoding.
                if(!prettyPrint){
                        byte[] buf = new byte[8192];
                        for (int len; (len = xmlInput.read(buf)) != -1;) {
                            xmlOutput.write(buf, 0, len);
                        }
                }else{
                    //prettyPrintの場合はXSLTプロセッサで改行・字下げし、指定の文字コードで出力する。
                        XslTransformer transformer2 = new XslTransformer();

                        // These are the Xalan default output properties for the xml method;
                        // indentation is then switched on, the encoding is set to xmlEncoding and
                        // the declaration is kept.
                        Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
                        props.setProperty("indent","yes");
                        props.setProperty("encoding",xmlEncoding);
                        props.setProperty("omit-xml-declaration","no");
                        props.setProperty("method","xml");
                        transformer2.setOutputProperties(props);
                        
                        // The template comes from the field, which process may already have
                        // overwritten from the message properties.
                        transformer2.setXsltFile(xsltCopyTemplate);
                        //XSLT変換を行う
                        transformer2.process(xmlInput, xmlOutput);
                }
                //終了処理
                xmlOutput.flush();
                xmlInput.close();
                // Closing xmlOutput also closes the caller's out, because
                // BufferedOutputStream.close closes the stream it wraps; callers must not write to
                // it afterwards.
                xmlOutput.close();

                //テンポラリXMLを削除する。
                tempOut.delete();
            }
        }catch(Exception e){
            // Every failure, including charset and I/O errors, becomes a CSVFileReaderException
            // that keeps the original message and stack trace; the original exception is logged
            // only at debug level.
            log.debug(e.getMessage(), e);
            ProcessorException cfe = new CSVFileReaderException(e.getMessage());
            cfe.setStackTrace(e.getStackTrace());
            throw cfe;
        }
    }

    /**
     * CSVの文字列を行毎にセパレータにより分割する。
     * セパレータにより分割された各項目の前後にパレンシス文字が付加されている場合は、分割後にその文字列は除去される。
     *
     * @param line CSVの文字列
     * @return CSV行をセパレータにより分割後の文字列
     * @throws ProcessorException
     */
    protected static String [] getColumns(String line, char separator, char parenthesis) throws ProcessorException{
        // Splits one line into fields in order. Example with ',' and '"': a,"b,c",,"d" gives a,
        // b,c, an empty field and d. Fields are not trimmed, and doubled quote characters inside a
        // field are kept as they are.
        try {
        StringBuffer line2 = new StringBuffer(line);

        List columns = new ArrayList();

        splitLine(line2, separator, parenthesis, 0, columns);
        return (String [])columns.toArray(new String[0]);
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            ProcessorException cfe = new CSVFileReaderException(e.getMessage());
            cfe.setStackTrace(e.getStackTrace());
            throw cfe;
        }
    }

    /**
     * front stays fixed while offset advances past skipped separators. When a quoted field never
     * closes, the result is -1 and splitLine takes the rest of the line as one field. For example,
     * "a,b from front 0 returns -1, and the field stays "a,b with its quote, because it does not
     * end with one.
     */
    private static int csvLineIndexOf(StringBuffer line, char separator, char parenthesis, int front, int offset){
        String sepalate = String.valueOf(separator);

        // Finds the next separator that ends the field starting at front. A field that opens with
        // the parenthesis character ends only at a separator directly preceded by that character,
        // other than the opening one; any other separator is skipped by recursing past it. Example
        // with separator ',' and parenthesis '"': in `"a,b",c` from front 0, the comma at 2 follows
        // 'a' and is skipped, and the comma at 5 follows '"' and is returned.
        int index = line.indexOf(sepalate, offset);
        // The -1 test comes before charAt(front), so a front equal to the line length, as after a
        // trailing separator, never indexes past the end.
        if(index == -1)return -1;
        //パレンシスで始まる場合はさらにその次に区切り文字が存在するか判定する。
        if(line.charAt(front) != parenthesis){
            return index;
        }
        // index - 1 > front stops the opening quote from counting as the closing one. In ",x the
        // separator at 1 follows the opening quote at 0, so it is skipped.
        if(line.charAt(front) == parenthesis && index - 1 > front && line.charAt(index - 1) == parenthesis){
            return index;
        }
        // Recursion goes one level deeper for each separator skipped inside a quoted field.
        return csvLineIndexOf(line, separator, parenthesis, front, index + 1);
    }

    /**
     * Recurses once per field, appending fields to columns in line order; offset is where the
     * current field starts.
     */
    private static void splitLine(StringBuffer line, char separator, char parenthesis, int offset, List columns){

        int index = csvLineIndexOf(line, separator, parenthesis, offset, offset);
        // When no separator remains, the rest of the line is the last field, so a trailing
        // separator yields a final empty field. Example: a, gives "a" and "".
        if(index == -1){
            //区切り文字がもはや見つからない場合の処理
            String lastLine = line.substring(offset, line.length());
            //両端がパレンシスの場合、パレンシスを削除する。
            if(lastLine.length() > 1 && lastLine.charAt(0) == parenthesis && lastLine.charAt(lastLine.length() - 1) == parenthesis){
                columns.add(lastLine.substring(1, lastLine.length() - 1));
            }else{
                columns.add(lastLine);
            }

            return;
        }else{
            // offset == index means a leading separator or two adjacent separators, which produce
            // an empty field.
            if(offset < index){
                String field = line.substring(offset, index);

                //両端がパレンシスの場合、パレンシスを削除する。
                if(field.charAt(0) == parenthesis && field.charAt(field.length() - 1) == parenthesis){
                    columns.add(field.substring(1, field.length() - 1));
                }else{
                    columns.add(field);
                }
            }else{
                columns.add("");
            }
        }
        splitLine(line, separator, parenthesis, index + 1, columns);
    }

    /**
     * 出力するXMLのPretty Print処理の有効化を返す。
     * @return prettyPrintを有効化にするかのフラグ
     */
    public boolean isPrettyPrintMode() {
        return prettyPrintMode;
    }

    /**
     * 出力するXMLのPretty Print処理の有効化を設定する。
     * @param prettyPrintMode prettyPrintMode
     */
    public void setPrettyPrintMode(boolean prettyPrintMode) {
        // This changes the default for later calls to process; the csvfilereader.csvx.prettyprint
        // message property still overrides it for a single call.
        this.prettyPrintMode = prettyPrintMode;
    }

    /**
     * Message properties override the instance settings only for this call. The message payload is
     * replaced only after csv2xml returns, so a failure leaves the original payload in place.
     */
    public void process(Message message) throws ProcessorException {

        try {
            //システム設定値を読み込む。
            char prop_separator = separator;
            char prop_parenthesis = parenthesis;
            char prop_comment = comment;
            String prop_inputEncoding = inputEncoding;
            String prop_outputEncoding = outputEncoding;
            boolean prop_prettyPrintMode = prettyPrintMode;

            //プロパティの設定値を読み込む。
            if(message.getProperties().containsKey(PROPS_CSVFILE_SEPARATOR)){
                // Only the first character of the property value is used; an empty value makes
                // charAt throw, and the exception is wrapped below.
                prop_separator = message.getProperties().getProperty(PROPS_CSVFILE_SEPARATOR).charAt(0);
            }
            if(message.getProperties().containsKey(PROPS_CSVFILE_PARENTHESIS)){
                prop_parenthesis = message.getProperties().getProperty(PROPS_CSVFILE_PARENTHESIS).charAt(0);
            }
            if(message.getProperties().containsKey(PROPS_CSVFILE_COMMENT)){
                prop_comment = message.getProperties().getProperty(PROPS_CSVFILE_COMMENT).charAt(0);
            }
            if(message.getProperties().containsKey(PROPS_INPUT_ENCODING)){
                prop_inputEncoding = message.getProperties().getProperty(PROPS_INPUT_ENCODING);
            }
            if(message.getProperties().containsKey(PROPS_CSVX_ENCODING)){
                prop_outputEncoding = message.getProperties().getProperty(PROPS_CSVX_ENCODING);
            }
            if(message.getProperties().containsKey(PROPS_CSVX_PRETTYPRINT)){
                prop_prettyPrintMode = Boolean.valueOf(message.getProperties().getProperty(PROPS_CSVX_PRETTYPRINT)).booleanValue();
            }
            if(message.getProperties().containsKey(PROPS_XSLT_COPY_TEMPLATE)){
                // Unlike the other settings, this one is written to the instance field, so the
                // template stays in effect for later messages handled by the same instance.
                xsltCopyTemplate = message.getProperties().getProperty(PROPS_XSLT_COPY_TEMPLATE);
            }

            // This file becomes the new payload and is not deleted here; it is separate from the
            // temporary file that csv2xml uses internally.
            File csvxFile = File.createTempFile(CSVFileReader.class.getName(), ".xml", workDir);
            OutputStream out = new FileOutputStream(csvxFile);
            // csv2xml closes out on success.
            csv2xml(message.getPayload().getInputStream(), prop_inputEncoding, out, prop_outputEncoding, prop_separator, prop_parenthesis, prop_comment, prop_prettyPrintMode);

            StandardPayload payLoad = new StandardPayload();
            payLoad.attach(csvxFile);

            message.setPayload(payLoad);
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            // fillInStackTrace records the trace at this wrapping point rather than copying the
            // original as csv2xml does; the original trace appears only in the debug log.
            ProcessorException cfe = new CSVFileReaderException(e.getMessage());
            cfe.fillInStackTrace();
            throw cfe;
        }

    }

    /**
     * CSVファイルの文字コードを返す。
     * @return CSVファイルの文字コード
     */
    public String getInputEncoding() {
        return inputEncoding;
    }

    /**
     * CSVファイルの文字コードを指定する。
     * @param fileEncoding CSVファイルの文字コード
     */
    public void setInputEncoding(String fileEncoding) {
        this.inputEncoding = fileEncoding;
    }

    /**
     * CSVファイルの項目を囲むパレンシスキャラクタを返す。
     * @return CSVファイルの項目を囲むパレンシスキャラクタ
     */
    public char getParenthesis() {
        return parenthesis;
    }

    /**
     * CSVファイルの項目を囲むパレンシスキャラクタを設定する。
     * @param parenthesis CSVファイルの項目を囲むパレンシスキャラクタ
     */
    public void setParenthesis(char parenthesis) {
        this.parenthesis = parenthesis;
    }

    /**
     * CSVファイルの項目を区切るデリミタキャラクタを返す。
     * @return CSVファイルの項目を区切るデリミタキャラクタ
     */
    public char getSeparator() {
        return separator;
    }

    /**
     * CSVファイルの項目を区切るデリミタキャラクタを指定する。
     * @param separator CSVファイルの項目を区切るデリミタキャラクタ
     */
    public void setSeparator(char separator) {
        this.separator = separator;
    }

    /**
     * 出力するXMLの文字コードを返す。
     * @return 出力するXMLの文字コード
     */
    public String getOutputEncoding() {
        return outputEncoding;
    }

    /**
     * 出力するXMLの文字コードを設定する。
     * @param xmlEncoding 出力するXMLの文字コード
     */
    public void setOutputEncoding(String xmlEncoding) {
        // This field fixes the encoding of the intermediate XML and its declaration even when a
        // message property overrides the output encoding.
        this.outputEncoding = xmlEncoding;
    }

    /**
     * XSLTテンプレートを取得します。
     * @return xsltCopyTemplate
     */
    public String getXsltCopyTemplate() {
        return xsltCopyTemplate;
    }

    /**
     * XSLTテンプレートを設定します。
     * @param xsltCopyTemplate 設定する xsltCopyTemplate
     */
    public void setXsltCopyTemplate(String xsltCopyTemplate) {
        // process also overwrites this field whenever a message carries
        // csvfilereader.xslt.copy.template.
        this.xsltCopyTemplate = xsltCopyTemplate;
    }

    /**
     * @return comment
     */
    public char getComment() {
        return comment;
    }

    /**
     * @param comment 設定する comment
     */
    public void setComment(char comment) {
        this.comment = comment;
    }
}
