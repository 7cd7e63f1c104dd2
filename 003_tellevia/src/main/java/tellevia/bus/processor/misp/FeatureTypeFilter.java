/*
 * Reads an XML Schema document from a message payload with a SAX parser and writes what it finds
 * through MispSchemaUtil.dumpFeatureType to a temp file in the work directory, which then becomes
 * the new payload. The collected data is id, targetNamespace, prefixed namespace declarations,
 * imports, the top-level element, and complex types with their elements, attributes and extension
 * base. process picks the encoding and separator, and transform wires a fresh parser and handler.
 * The handler counts depth from a matching xs:schema element, so the level constants decide which
 * declarations count. The dump happens when that element closes; on failure the temp file is
 * deleted and a FeatureTypeFilterException is thrown.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.csv.MispSchema;
import tellevia.bus.processor.csv.MispSchemaUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  このクラスはXML文書に対して、指定したツリーレベルのタグ要素の内容を抽出して文字列に変換するフィルタクラスです。<br>
 *  現在のバージョンでは、XMLSchemaからより詳細な中間データを作成するため、
 *  ひとつのschemaエレメントを処理するごとに内容をCSVファイルに再出力してします<br>
 *  <br>
 *  This class is a filter class which intend to to convert string from specified
 *  the tag elements of the tree level which has XML document as an input.<br>
 *  At present implementation of version, this class outputs to CSV file the contents
 *  when it processes on schema elements.
 *  <br>
 *  このプロセッサーは、次のプロパティが指定可能です。<br>
 *  <br>
 *  This processor can specify the following properties.
 *  <br>
 *  <ul>
 *  <li>featuretypefilter.output.encoding : 出力エンコーディング</li>
 *  <li>featuretypefilter.output.encoding : output encoding.</li>
 *  <li>featuretypefilter.separator : CSVフィールド区切り文字</li>
 *  <li>featuretypefilter.separator : CSV field delimiter character.</li>
 *  </ul>
 *  <br>
 **/
public class FeatureTypeFilter implements Processor {

	//変数 / variables

	public static final String PROPS_OUTPUT_ENCODING = "featuretypefilter.output.encoding";
	/**
	 * Both keys are read from SystemProps for the defaults below and from each message's
	 * properties in process.
	 */
	public static final String PROPS_SEPARATOR = "featuretypefilter.separator";

	// 変数:出力エンコーディング(デフォルト値)
	public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(PROPS_OUTPUT_ENCODING, System.getProperty("system.os.encoding"));
	// 変数:CSVフィールド区切り文字(デフォルト値)
	public static final String DEFAULT_SEPARATOR = SystemProps.get(PROPS_SEPARATOR, ":");



	// 変数:出力エンコーディング
	private String outputEncoding = DEFAULT_OUTPUT_ENCODING;
	// 変数:CSVフィールド区切り文字
	private String separator = DEFAULT_SEPARATOR;

	// ロガー
	private static Log log = LogFactory.getLog(FeatureTypeFilter.class);

	// フィルター条件[名前空間]
	private String filterTargetNameSpace = "http://www.w3.org/2001/XMLSchema";
	// フィルター条件[タグ名]
	private String filterTargetTagName = "schema";
	// フィルター条件[抽出対象レベル]
	private int filterTargetLevel = 0;
	// 作業ディレクトリ
	private File workDir = new File(SystemProps.get("system.work.path", "./work"));




	/**
	 * コンストラクタ<BR>
	 * Constructor<BR>
	 */
	public FeatureTypeFilter() {
	}



	//メソッド

	public void process(Message message) throws ProcessorException {
		//検査
		if(message == null) {
			// A null message is rejected before any property is read or any file is created.
			FeatureTypeFilterException fte = new FeatureTypeFilterException("A message is null.");
			fte.fillInStackTrace();
			throw fte;
		}

		String encoding = this.outputEncoding;

		//メッセージ指定のプロパティ
		if(message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)) {
			encoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);
		}

		// The encoding override is local to this call, but a separator property is written into
		// the instance field, so it stays in effect for later messages handled by the same
		// instance.
		if(message.getProperties().containsKey(PROPS_SEPARATOR)) {
			this.separator = message.getProperties().getProperty(PROPS_SEPARATOR);
		}
		File work = null;
		try {
			// The file is created in workDir with the class name as prefix; work stays null if
			// creation fails, so the catch deletes only a file that exists.
			work = File.createTempFile(FeatureTypeFilter.class.getName(), ".xml", workDir);
			// The writer must be flushed and closed before the file is attached, or the payload
			// may miss buffered output. Both are closed also when the transform fails.
			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(work), encoding);
				InputStream stream = new BufferedInputStream(message.getPayload().getInputStream())) {
				//フィルター処理開始
				this.transform(stream, writer);
			}

			//結果ペイロードを再設定
			StandardPayload payload = new StandardPayload();
			payload.attach(work);

			// The payload is replaced only after the whole transform succeeded; on any failure the
			// message keeps its original payload.
			message.setPayload(payload);
		} catch(Exception e) {
			// Every failure, including a FeatureTypeFilterException from transform, is logged and
			// rewrapped with only its message text, so the caller gets the text but not the cause
			// object.
			if(work != null) work.delete();
			log.error(e.getMessage(), e);
			FeatureTypeFilterException fte = new FeatureTypeFilterException(e.getMessage());
			fte.fillInStackTrace();
			throw fte;
		}
	}

	/**
	 * 変換処理本体。<BR>
	 * ここでXMLからMispSchemaオブジェクト
	 *  に展開して、CSVを出力する.<BR>
	 *  <br>
	 *  Conversion process body. <br>
	 * Here, it will expand to object MispSchema from XML, and it output CSV.<br>
	 * @param in
	 * @param out
	 * @throws ProcessorException
	 */
	protected void transform(InputStream in, OutputStreamWriter out) throws ProcessorException {
		// A new reader and handler are built per call, so levels and the collected MispSchema
		// never carry over between messages; the separator is set after construction because the
		// handler starts from DEFAULT_SEPARATOR.
		try{
			XMLReader parser = getXMLReader();
			GenericHandler handler = new GenericHandler(this, out);
			handler.setSeparator(this.separator);
			parser.setContentHandler(handler);
			parser.parse(new InputSource(in));
		}catch(Exception e){
			e.printStackTrace();
			log.debug(e.getMessage(), e);
			// Parse and write errors are rethrown with the original stack trace copied in, and
			// process then wraps them once more.
			ProcessorException pe = new FeatureTypeFilterException(e.getMessage());
			pe.setStackTrace(e.getStackTrace());
			throw pe;
		}
	}

	/**
	 * 読み取りイベントハンドラ。<BR>
	 * 抽象クラスを継承して読み取り時のイベントを処理する。<BR>
	 */
	static class GenericHandler extends DefaultHandler {

		/** 変数:出力ライター */
		OutputStreamWriter out;

		/**
		 * FeatureTypeObject.
		 */
		MispSchema schema;

		/**
		 * currTargetTagLevel is the depth below the matching element and currLevel the depth below
		 * the filterTargetLevel element, both -1 outside it; these two drive the extraction.
		 */
		private int currTotalTagLevel;
		private int currTotalTagIndex;
		private int currTargetTagLevel;
		private int currTargetTagIndex;
		private int currLevel;
		private int currIndex;
		private String separator;
		/**
		 * Stack of qualified names from the target element down to the current one, pushed in
		 * startElement2 and popped in endElement2.
		 */
		private List currQNameTree;
		private String currTagVal;
		/**
		 * True from the start of a top-level xs:complexType to its end; nested elements,
		 * attributes and an extension are attached to the last complex type added while it is set.
		 */
		private boolean inComplexType;
		private List pendingNamespaces = new ArrayList();

		/**
		 * These are compared with currLevel, so 0 is the xs:schema element and 1 its direct
		 * children; 3 matches a path such as xs:schema, xs:complexType, xs:complexContent,
		 * xs:extension.
		 */
		private final int XMLNS_LEVEL = 0;
		private final int SCHEMA_LEVEL = 0;
		private final int FEATURETYPE_LEVEL = 1;
		private final int COMPLEXTYPE_LEVEL = 1;
		private final int IMPORT_LEVEL = 1;
		private final int EXTENSION_LEVEL = 3;

		final FeatureTypeFilter owner;

		/**
		 *	コンストラクタ。
		 */
		public GenericHandler(FeatureTypeFilter owner, OutputStreamWriter out) {
			this.owner = owner;
			//初期化
			schema = new MispSchema();
			// -1 means outside any matching element; the first matching start tag raises the
			// depths to 0.
			currTotalTagLevel = -1;
			currTotalTagIndex = 0;
			currTargetTagLevel = -1;
			currTargetTagIndex = 0;
			currLevel = -1;
			currIndex = 0;
			separator = DEFAULT_SEPARATOR;
			currQNameTree = new ArrayList();
			currTagVal = "";
			inComplexType = false;

			this.out = out;
		}

		/**
		 * 開始エレメント処理。<BR>
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			// Example with the defaults: xs:schema sets currTargetTagLevel and currLevel to 0, a
			// child xs:complexType raises both to 1, xs:complexContent to 2 and xs:extension to 3.
			currTotalTagLevel++;
			if(currTargetTagLevel < 0) {
				if((owner.filterTargetNameSpace.equals("")||namespaceURI.equals(owner.filterTargetNameSpace)) && (owner.filterTargetTagName.equals("")||localName.equals(owner.filterTargetTagName))) {
					currTargetTagLevel = 0;
					currTargetTagIndex = 0;
				} else {
					// Declarations queued by startPrefixMapping belonged to this non-matching
					// element, so they are dropped instead of being registered on a later schema.
					pendingNamespaces.clear();
				}
			} else {
				currTargetTagLevel++;
			}
			// With filterTargetLevel 0 every element inside the match is handled; a higher level
			// skips the upper layers and restarts currLevel at 0 for each element at that depth.
			if(currTargetTagLevel >= owner.filterTargetLevel) {
				//フィルター対象である
				if(currTargetTagLevel == owner.filterTargetLevel) {
					currLevel = 0;
					currIndex = 0;
				} else {
					currLevel++;
				}
				startElement2(namespaceURI, localName, qName, atts);
			}
		}

		/**
		 * キャラクタデータ処理。<BR>
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text is handled only inside the matching element, and a parser may split one text
			// node over several calls.
			currTotalTagIndex++;
			if(currTargetTagLevel >= 0) {
				currTargetTagIndex++;
				if(currTargetTagLevel >= owner.filterTargetLevel) {
					//フィルター対象である
					currIndex++;
					characters2(ch, start, length);
				}
			}
		}

		/**
		 * 終了エレメント処理。<BR>
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			// endElement2 runs before currLevel is lowered, so it sees the level the element had
			// at its start. Closing the matching element returns both depths to -1, and a later
			// matching element starts over while adding to the same MispSchema.
			currTotalTagLevel--;
			if(currTargetTagLevel >= owner.filterTargetLevel) {
				//フィルター対象である
				endElement2(namespaceURI, localName, qName);
				if(currLevel >= 0) {
					currLevel--;
				}
			}
			if(currTargetTagLevel >= 0) {
				currTargetTagLevel--;
			}
		}

		/**
		 * 最上位要素で宣言された名前空間(XMLSchema・XLink以外)をスキーマに登録する。<BR>
		 */
		public void startPrefixMapping(String prefix, String uri) {
			// Namespaces bound to the XMLSchema or XLink URIs and default, unprefixed declarations
			// are never registered. A declaration arrives before its element starts, so it is held
			// until startElement2 sees that element at XMLNS_LEVEL.
			if(!uri.equals("http://www.w3.org/2001/XMLSchema") && !uri.equals("http://www.w3.org/1999/xlink") && currLevel == XMLNS_LEVEL - 1 && prefix.length() > 0) {
				// currLevel is -1 only outside a target element, so declarations made on nested
				// elements are never queued.
				pendingNamespaces.add(new String[] { prefix, uri });
			}
		}

		/**
		 * Missing attributes become empty strings, so the MispSchema setters never get null from
		 * here.
		 */
		private String getAttrVal(Attributes atts, String name) {
			String val = atts.getValue(name);
			if(val == null) {
				val = "";
			}
			return val;
		}

		private void startElement2(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			//最上位の要素
			if(currLevel == 0) {
				// At the target element the tree and complex-type flag are reset and the
				// namespaces declared on it are registered, then the pending list is emptied.
				currQNameTree.clear();
				inComplexType = false;
				for(int cnt = 0; cnt < pendingNamespaces.size(); cnt++) {
					String[] ns = (String[])pendingNamespaces.get(cnt);
					MispSchema.MispSchemaNamespace n = this.schema.addNamespace();
					n.setPrefix(ns[0]);
					n.setUri(ns[1]);
					log.debug(new StringBuffer("Namespace:").append(ns[0]).append("/").append(ns[1]).toString());
				}
				pendingNamespaces.clear();
			}

			//同一名前空間の要素(http://www.w3.org/2001/XMLSchema)
			if(namespaceURI.equals("http://www.w3.org/2001/XMLSchema")) {

				//Schemaレベル(id属性の取り出し、targetNamespaceの取り出し)
				if((currLevel == SCHEMA_LEVEL && localName.equals("schema"))) {
					schema.setId(getAttrVal(atts,"id"));
					schema.setTargetNamespace(getAttrVal(atts, "targetNamespace"));
					log.debug(new StringBuffer("ID:").append(schema.getId()).toString());
					log.debug(new StringBuffer("TargetNamespace").append(schema.getTargetNamespace()).toString());
				} else if((currLevel == EXTENSION_LEVEL && localName.equals("extension"))) {
					//複合要素の拡張元(base属性)
					if(inComplexType) {
						// The base belongs to the complex type added most recently; inComplexType
						// is set only right after addComplexType, so one exists.
						MispSchema.MispSchemaComplexType ct = schema.getComplexType(this.schema.getComplexTypeSize() - 1);
						ct.setExtension(getAttrVal(atts, "base"));
						log.debug(new StringBuffer("ElementType extension:").append(ct.getExtension()).toString());
					}

				} else if((currLevel == IMPORT_LEVEL && localName.equals("import"))) {
					// Each xs:import child of the schema adds one import record, duplicates
					// included.
					MispSchema.MispSchemaImport im = schema.addImport();
					im.setUri(getAttrVal(atts, "namespace"));
					im.setLocation(getAttrVal(atts, "schemaLocation"));
					log.debug( new StringBuffer("Import:").append(im.getUri()).append("/").append(im.getLocation()).toString());
				} else if((currLevel == COMPLEXTYPE_LEVEL && localName.equals("complexType"))) {
					MispSchema.MispSchemaComplexType ct = schema.addComplexType();
					ct.setName(getAttrVal(atts, "name"));
					log.debug(new StringBuffer("ElementType:").append(ct.getName()).toString());
					inComplexType = true;
				} else if(localName.equals("element")) {
					//直接の子
					if(currLevel == FEATURETYPE_LEVEL) {
						// A top-level xs:element fills the single feature element; when several
						// appear, the last one's name and type remain.
						schema.getFeatureElement().setName(getAttrVal(atts, "name"));
						schema.getFeatureElement().setType(getAttrVal(atts, "type"));
						log.debug(new StringBuffer("FeatureType:").append(schema.getFeatureElement().getName()).append("/").append(schema.getFeatureElement().getType()).toString());
					//複合要素下のシーケンス
					} else if(inComplexType) {
						// Elements at any depth inside the current complex type, for example in
						// its xs:sequence, are appended to it.
						MispSchema.MispSchemaComplexType ct = schema.getComplexType(this.schema.getComplexTypeSize() - 1);
						MispSchema.MispSchemaElement el = ct.addElement(-1);
						el.setName(getAttrVal(atts, "name"));
						el.setType(getAttrVal(atts, "type"));
						log.debug(new StringBuffer("ElementType element:").append(el.getName()).append("/").append(el.getType()).toString());
					}
				} else if(localName.equals("attribute") && inComplexType) {
					MispSchema.MispSchemaComplexType ct = schema.getComplexType(this.schema.getComplexTypeSize() - 1);
					MispSchema.MispSchemaAttribute attr = ct.addAttribute(-1);
					attr.setName(getAttrVal(atts, "name"));
					attr.setType(getAttrVal(atts, "type"));
					log.debug(new StringBuffer("ElementType attribute:").append(attr.getName()).append("/").append(attr.getType()).toString());
				}
			}

			//ツリー更新
			currQNameTree.add(qName);

			currTagVal = "";
		}


		private void characters2(char[] ch, int start, int length) throws SAXException {
			//対象タグの内容をバッファに保持する
			this.currTagVal += new String(ch, start, length);
		}

		/**
		 * The text buffer is cleared at both the start and the end of every handled element.
		 */
		private void endElement2(String namespaceURI, String localName, String qName) throws SAXException {
			currTagVal = "";
			// Leaving a top-level xs:complexType closes the window in which elements and
			// attributes are attached to it.
			if(namespaceURI.equals("http://www.w3.org/2001/XMLSchema") && currLevel == 1 && localName.equals("complexType")) {
				inComplexType = false;
			}

			// Closing the target element writes the collected schema to the writer; process closes
			// that writer afterwards.
			if(currLevel == 0) {
				MispSchemaUtil.dumpFeatureType(schema, this.out, separator);
			}

			//ツリー更新
			if(currQNameTree.size() > 0) {
				currQNameTree.remove(currQNameTree.size() - 1);
			}
		}

		public String getSeparator() {
			return separator;
		}

		public void setSeparator(String separator) {
			this.separator = separator;
		}
	}

	/**
	 * Namespace awareness is needed because the handler compares namespaceURI and localName;
	 * external general and parameter entities are not loaded.
	 */
	private XMLReader getXMLReader()
			throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/namespaces", true);
		//外部エンティティは解決しない
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
		return xmlReader;
	}

	/**
	 * XML出力で出力するエンコーディングを返す。<BR>
	 */
	public String getOutputEncoding() {
		return outputEncoding;
	}

	public String getSeparator() {
		return this.separator;
	}

	/**
	 * XML出力で出力するエンコーディングを設定する。<BR>
	 */
	public void setOutputEncoding(String val) {
		// Used by later process calls, but a message property featuretypefilter.output.encoding
		// still overrides it per message.
		outputEncoding = val;
	}

	/**
	 * Any message carrying featuretypefilter.separator overwrites this value again.
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
