package tellevia.bus.processor.csv;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CSV形式のMicro-SPIDERのスキーマを読み込み、XML形式のスキーマへ変換します。<br>
 * MispSchemaオブジェクトを利用します。<br>
 * 
 * {@link #PROPS_BUILTIN_ELEMENT_DATATYPE PROPS_BUILTIN_ELEMENT_DATATYPE}
 * に記載されたデータ型をbuilt-in データ型として設定します。
 */
public class CSVSchemaReader implements Processor {
	private static Log log = LogFactory.getLog(CSVSchemaReader.class);

	/**
	 * 出力ファイルのエンコードのsystem.propertyのキーを表します。<br>
	 * デフォルトのエンコードは{@link #DEFAULT_CSVSCHEMA_ENCODING DEFAULT_CSVSCHEMA_ENCODING}
	 * 
	 * @see #DEFAULT_CSVSCHEMA_ENCODING
	 */
	public static final String PROPS_CSVSCHEMA_ENCODING = "csvschemareader.csvschema.encoding";

	/**
	 * 入力ファイルのエンコードのsystem.propertyのキーを表します。<br>
	 * デフォルトのエンコードは{@link #DEFAULT_INPUT_ENCODING DEFAULT_INPUT_ENCODING}
	 * 
	 * @see #DEFAULT_INPUT_ENCODING
	 */
	public static final String PROPS_INPUT_ENCODING = "csvschemareader.csvfile.encoding";

	/**
	 * コメントを表す文字のsystem.propertyのキーを表します。<br>
	 * デフォルトの文字は{@link #DEFAULT_CSVFILE_COMMENT DEFAULT_CSVFILE_COMMENT}
	 * 
	 * @see #DEFAULT_CSVFILE_COMMENT
	 */
	public static final String PROPS_CSVFILE_COMMENT = "csvschemareader.csvfile.comment";

	/**
	 * 区切りを表す文字のsystem.propertyのキーを表します。<br>
	 * デフォルトの文字は{@link #DEFAULT_CSVFILE_SEPARATOR DEFAULT_CSVFILE_SEPARATOR}
	 * 
	 * @see #DEFAULT_CSVFILE_SEPARATOR
	 */
	public static final String PROPS_CSVFILE_SEPARATOR = "csvschemareader.csvfile.separator";

	/**
	 * 括弧を表す文字のsystem.propertyのキーを表します。<br>
	 * デフォルトの文字は{@link #DEFAULT_CSVFILE_PARENTHESIS DEFAULT_CSVFILE_PARENTHESIS}
	 * 
	 * @see #DEFAULT_CSVFILE_PARENTHESIS
	 */
	public static final String PROPS_CSVFILE_PARENTHESIS = "csvschemareader.csvfile.parenthesis";

	/**
	 * 出力ファイルのエンコードのデフォルト設定を表します。<br>
	 * {@link #PROPS_CSVSCHEMA_ENCODING PROPS_CSVSCHEMA_ENCODING}
	 * に設定が無い場合、"UTF-8"を使用します。
	 * 
	 * @see #PROPS_CSVSCHEMA_ENCODING
	 */
	public static final String DEFAULT_CSVSCHEMA_ENCODING = SystemProps
			.get(PROPS_CSVSCHEMA_ENCODING, "UTF-8");

	/**
	 * 入力ファイルのエンコードのデフォルト設定を表します。<br>
	 * {@link #PROPS_INPUT_ENCODING PROPS_INPUT_ENCODING}
	 * に設定が無い場合、"UTF-8"を使用します。
	 * 
	 * @see #PROPS_INPUT_ENCODING
	 */
	public static final String DEFAULT_INPUT_ENCODING = SystemProps.get(
			PROPS_INPUT_ENCODING, "UTF-8");

	/**
	 * コメントを表す文字のデフォルト設定を表します。<br>
	 * 設定が無い場合、'#'を使用します。
	 * 
	 * @see #PROPS_CSVFILE_COMMENT
	 */
	public static final String DEFAULT_CSVFILE_COMMENT = SystemProps.get(
			PROPS_CSVFILE_COMMENT, String.valueOf('#'));

	/**
	 * 区切りを表す文字のデフォルト設定を表します。<br>
	 * 設定が無い場合、','を使用します。
	 * 
	 * @see #PROPS_CSVFILE_SEPARATOR
	 */
	public static final String DEFAULT_CSVFILE_SEPARATOR = SystemProps.get(
			PROPS_CSVFILE_SEPARATOR, String.valueOf(','));

	/**
	 * 括弧を表す文字のデフォルト設定を表します。<br>
	 * 設定が無い場合、'"'を使用します。
	 * 
	 * @see #PROPS_CSVFILE_PARENTHESIS
	 */
	public static final String DEFAULT_CSVFILE_PARENTHESIS = SystemProps.get(
			PROPS_CSVFILE_PARENTHESIS, String.valueOf('\"'));

	/**
	 * Elementタグ属性"type"に指定されるbuilt-in データ型のsystem.propertyのキーを表します。
	 */
	public static final String PROPS_BUILTIN_ELEMENT_DATATYPE = "mispschema.element.builtindatatype";

	/**
	 * Attributeタグ属性"type"に指定されるbuilt-in データ型のsystem.propertyのキーを表します。
	 */
	public static final String PROPS_BUILTIN_ATTRIBUTE_DATATYPE = "mispschema.attribute.builtindatatype";

	/**
	 * Elementタグ属性"type"に指定されるbuilt-in データ型のリストを表します。
	 */
	private String builtinElementDataType = SystemProps
			.get(
					PROPS_BUILTIN_ELEMENT_DATATYPE,
					"anySimpleType,anyURI,base64Binary,boolean,byte,"
							+ "date,dateTime,"
							+ "decimal,double,duration,ENTITIES,ENTITY,float,"
							+ "gDay,geometryPropertyType,gMonth,gMonthDay,gYear,gYearMonth,"
							+ "hexBinary,ID,IDREF,IDREFS,"
							+ "int,integer,language,long,"
							+ "Name,NCName,negativeInteger,NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,"
							+ "positiveInteger,QName,"
							+ "short,string,timedate,TimePositionType,token,"
							+ "unsignedByte,unsignedInt,unsignedLong,unsignedShort");

	/**
	 * Attributeタグ属性"type"に指定されるbuilt-in データ型のリストを表します。
	 */
	private String builtinAttributeDataType = SystemProps
			.get(
					PROPS_BUILTIN_ATTRIBUTE_DATATYPE,
					"anySimpleType,anyURI,base64Binary,boolean,byte,"
							+ "date,dateTime,"
							+ "decimal,double,duration,ENTITIES,ENTITY,float,"
							+ "gDay,gMonth,gMonthDay,gYear,gYearMonth,"
							+ "hexBinary,ID,IDREF,IDREFS,"
							+ "int,integer,language,long,"
							+ "Name,NCName,negativeInteger,NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,"
							+ "positiveInteger,QName,"
							+ "short,string,timedate,token,"
							+ "unsignedByte,unsignedInt,unsignedLong,unsignedShort");

	/**
	 * コメントを表す文字を表します。<br>
	 * デフォルトの文字は{@link #DEFAULT_CSVFILE_COMMENT DEFAULT_CSVFILE_COMMENT}
	 * 
	 * @see #DEFAULT_CSVFILE_COMMENT
	 */
	private char comment = DEFAULT_CSVFILE_COMMENT.charAt(0);
	/**
	 * 区切りを表す文字を表します。<br>
	 * デフォルトの文字は{@link #DEFAULT_CSVFILE_SEPARATOR DEFAULT_CSVFILE_SEPARATOR}
	 * 
	 * @see #DEFAULT_CSVFILE_SEPARATOR
	 */
	private char separator = DEFAULT_CSVFILE_SEPARATOR.charAt(0);
	/**
	 * 括弧を表す文字を表します。<br>
	 * デフォルトの文字は{@link #DEFAULT_CSVFILE_PARENTHESIS DEFAULT_CSVFILE_PARENTHESIS}
	 * 
	 * @see #DEFAULT_CSVFILE_PARENTHESIS
	 */
	private char parenthesis = DEFAULT_CSVFILE_PARENTHESIS.charAt(0);

	/**
	 * 入力ファイルのエンコードを表します。<br>
	 * デフォルトのエンコードは{@link #DEFAULT_INPUT_ENCODING DEFAULT_INPUT_ENCODING}
	 * 
	 * @see #DEFAULT_INPUT_ENCODING
	 * @see #PROPS_INPUT_ENCODING
	 */
	private String inputEncoding = DEFAULT_INPUT_ENCODING;
	/**
	 * 出力ファイルのエンコードを表します。<br>
	 * デフォルトのエンコードは{@link #DEFAULT_CSVSCHEMA_ENCODING DEFAULT_CSVSCHEMA_ENCODING}
	 * 
	 * @see #DEFAULT_CSVSCHEMA_ENCODING
	 * @see #PROPS_CSVSCHEMA_ENCODING
	 */
	private String outputEncoding = DEFAULT_CSVSCHEMA_ENCODING;

	/**
	 * 作業ディレクトリを表します。<br>
	 * system.propertyの"system.work.path"、設定が無い場合は"./work"
	 */
	private File workDir = new File(SystemProps.get(
			"system.work.path", "./work"));

	/**
	 * コンストラクタ <br>
	 * built-in データ型を設定します。
	 */
	public CSVSchemaReader() {
		// built-inデータ型をバインドする
		MispSchemaBuiltIn.setBuiltinElementType(builtinElementDataType);
		// These setters are called on the class, so the binding applies to every user of
		// MispSchemaBuiltIn. Each new instance rebinds it from the system properties as they are
		// at construction time.
		MispSchemaBuiltIn.setBuiltinAttributeType(builtinAttributeDataType);
	}

	/**
	 * 作業ディレクトリを設定します。<br>
	 * 一時ファイルはこのディレクトリに作成されます。
	 * 
	 * @param directory
	 */
	public void setWorkDir(File directory) {
		// No check is made here. If this is null, File.createTempFile falls back to the default
		// temporary-file directory.
		this.workDir = directory;
	}

	/**
	 * 作業ディレクトリを提供します。
	 * 
	 * @return workDir
	 */
	public File getWorkDir() {
		return workDir;
	}

	/**
	 * CSVファイルのマイクロスキーマからXMLファイルのマイクロスキーマの変換を行う
	 * 
	 * @param is
	 *            入力ストリーム
	 * @param inEncode
	 *            入力ストリームのエンコード
	 * @param os
	 *            出力ストリーム
	 * @param outEncode
	 *            出力ストリームのエンコード
	 * @param separator
	 *            区切り文字
	 * @param parenthesis
	 *            括弧記号
	 * @param comment
	 *            コメント文字
	 * @throws ProcessorException
	 */
	protected void csv2xml(InputStream is, String inEncode, OutputStream os,
			String outEncode, char separator, char parenthesis, char comment)
			throws ProcessorException {
		// Null streams are rejected before any parsing, with a fixed message.
		if ((is != null) && (os != null)) {
			MispSchemaCsv schemaCsv = new MispSchemaCsv();
			MispSchemaXml schemaXml = new MispSchemaXml();

			// The steps run in order: parse, validate, then write. Each failure is reported with
			// the error text of the stage that failed, and nothing is written to os unless
			// validation returns an empty string.
			MispSchema schema = schemaCsv.loadSchemaFromCsv(is, inEncode,
					separator, parenthesis, comment);
			if (schema != null) {
				// The returned string is empty when the schema is valid. Any other text is the
				// error message.
				String errorMsg = schema.validate(true);
				if (errorMsg.length() <= 0) {
					if (schemaXml.saveSchemaToXml(schema, os, outEncode) == false) {
						throw new CSVSchemaReaderException(schemaXml
								.getLastError());
					}
				} else {
					throw new CSVSchemaReaderException(errorMsg);
				}
			} else {
				throw new CSVSchemaReaderException(schemaCsv.getLastError());
			}
		} else {
			throw new CSVSchemaReaderException(
					"A source file or a traget file was not found.");
		}
	}

	/**
	 * メッセージを処理します。<br>
	 * CSV形式のスキーマをXML形式へ変換し、変換後のファイルをペイロードとして設定します。<br>
	 * メッセージのプロパティに設定がある場合、区切り文字・括弧文字・コメント文字・エンコードはその設定を使用します。
	 * 
	 * @param message
	 *            処理対象メッセージ
	 * @throws ProcessorException
	 *             Excetion
	 */
	public void process(Message message) throws ProcessorException {
		File csvschemaFile = null;
		try {
			// These are copied to locals so that per-message overrides never change the fields
			// used by later messages.
			char separator = this.separator;
			char parenthesis = this.parenthesis;
			char comment = this.comment;
			String inputEncoding = this.inputEncoding;
			String outputEncoding = this.outputEncoding;

			// Message properties override the instance settings for this call only. Only the first
			// character is taken, so a value of ";|" yields ';'. An empty value makes charAt(0)
			// throw, and that is reported through the catch below.
			if (message.getProperties().containsKey(PROPS_CSVFILE_SEPARATOR)) {
				separator = message.getProperties().getProperty(
						PROPS_CSVFILE_SEPARATOR).charAt(0);
			}
			if (message.getProperties().containsKey(PROPS_CSVFILE_PARENTHESIS)) {
				parenthesis = message.getProperties().getProperty(
						PROPS_CSVFILE_PARENTHESIS).charAt(0);
			}
			if (message.getProperties().containsKey(PROPS_CSVFILE_COMMENT)) {
				comment = message.getProperties()
						.getProperty(PROPS_CSVFILE_COMMENT).charAt(0);
			}
			if (message.getProperties().containsKey(PROPS_INPUT_ENCODING)) {
				inputEncoding = message.getProperties().getProperty(
						PROPS_INPUT_ENCODING);
			}
			if (message.getProperties().containsKey(PROPS_CSVSCHEMA_ENCODING)) {
				outputEncoding = message.getProperties().getProperty(
						PROPS_CSVSCHEMA_ENCODING);
			}

			// ------------------------------
			// プロセス
			// ------------------------------
			// 一時ファイルの作成
			csvschemaFile = File.createTempFile(CSVFileReader.class
					.getName(), ".xml", workDir);
			OutputStream os = new FileOutputStream(csvschemaFile);

			// CSV スキーマ(file)=> XML スキーマ(output-stream)
			try {
				// The stream is closed whether or not conversion succeeds. On failure the
				// temporary file created above is deleted, and no payload is replaced.
				csv2xml(message.getPayload().getInputStream(), inputEncoding, os,
						outputEncoding, separator, parenthesis, comment);
			} finally {
				os.close();
			}

			// 変換後のファイルをペイロードとして設定
			StandardPayload payload = new StandardPayload();
			payload.attach(csvschemaFile);

			// After this step the message carries the XML file in place of the CSV input.
			message.setPayload(payload);
		} catch (Exception e) {
			if (csvschemaFile != null) csvschemaFile.delete();
			log.debug(e.getMessage(), e);
			// The new exception carries only the message text, not the cause, so the original
			// exception and its stack trace survive only in the debug log above. Any
			// ProcessorException thrown by csv2xml is rewrapped the same way.
			ProcessorException ex = new CSVSchemaReaderException(e.getMessage());
			// 最新の呼び出し位置に変更
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * 入力ファイルのエンコードを提供します。
	 * 
	 * @return the Encoding
	 */
	public String getInputEncoding() {
		return inputEncoding;
	}

	/**
	 * 入力ファイルのエンコードを設定します。
	 * 
	 * @param fileEncoding
	 *            the Encoding to set
	 */
	public void setInputEncoding(String fileEncoding) {
		// This takes effect on later process calls unless the message sets PROPS_INPUT_ENCODING.
		this.inputEncoding = fileEncoding;
	}

	/**
	 * 括弧文字を提供します。
	 * 
	 * @return the parenthesis
	 */
	public char getParenthesis() {
		return parenthesis;
	}

	/**
	 * 括弧文字を設定します。
	 * 
	 * @param parenthesis
	 *            the parenthesis to set
	 */
	public void setParenthesis(char parenthesis) {
		this.parenthesis = parenthesis;
	}

	/**
	 * 区切り文字を提供します。
	 * 
	 * @return the separator
	 */
	public char getSeparator() {
		return separator;
	}

	/**
	 * 区切り文字を設定します。
	 * 
	 * @param separator
	 *            the separator to set
	 */
	public void setSeparator(char separator) {
		// A message property PROPS_CSVFILE_SEPARATOR still takes precedence over this value.
		this.separator = separator;
	}

	/**
	 * XML形式のスキーマのエンコードを提供します。
	 * 
	 * @return the xmlEncoding
	 */
	public String getOutputEncoding() {
		return outputEncoding;
	}

	/**
	 * XML形式のスキーマのエンコードを設定します。
	 * 
	 * @param xmlEncoding
	 *            the xmlEncoding to set
	 */
	public void setOutputEncoding(String xmlEncoding) {
		// A message property PROPS_CSVSCHEMA_ENCODING still takes precedence over this value.
		this.outputEncoding = xmlEncoding;
	}

	/**
	 * コメント文字を提供します。
	 * 
	 * @return the comment
	 */
	public char getComment() {
		return comment;
	}

	/**
	 * コメント文字を設定します。
	 * 
	 * @param comment
	 *            the comment to set
	 */
	public void setComment(char comment) {
		this.comment = comment;
	}
}
