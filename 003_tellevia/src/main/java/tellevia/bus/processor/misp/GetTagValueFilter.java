/*
 * Collects with SAX the text of each element whose namespace URI and local name equal the get
 * condition. Only elements at or below the element matching the target condition are looked at,
 * and since empty target conditions match anything, by default that is the whole document from the
 * root. getTagValues returns all values in document order, and getTagValue picks one by index,
 * counting negative indexes from the end.
 */
package tellevia.bus.processor.misp;

import java.io.InputStream;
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
 * このフィルターは、指定したタグの内容をストリームから抜きだします。<br>
 * <br>
 * This filter extracts the contents of the specified tag from a stream.<br>
 **/
public class GetTagValueFilter {

	// ロガー / Logger
	private static Log log = LogFactory.getLog(GetTagValueFilter.class);

	//フィルター条件[名前空間]
	private String filterTargetNameSpace = "";
	//フィルター条件[タグ名]
	private String filterTargetTagName = "";
	//取得条件[名前空間]
	private String filterGetNameSpace = "";
	//取得条件[タグ名]
	private String filterGetTagName = "";
	//フィルター条件[抽出対象レベル]
	private int filterTargetLevel = 0;




	/**
	 * コンストラクタ<BR>
	 */
	public GetTagValueFilter() {
	}

	/**
	 * The target conditions stay empty, so the whole document is searched; getNameSpace must equal
	 * the parsed URI exactly, which for an element without a namespace is the empty string.
	 */
	public GetTagValueFilter(String getNameSpace, String getTagName) {
		this.filterGetNameSpace = getNameSpace;
		this.filterGetTagName = getTagName;
	}



	//メソッド

	/**
	 * 指定した条件のタグの内容を一つ返す。<BR>
	 */
	public String getTagValue(InputStream in) {
		return getTagValue(in, 0);
	}

	/**
	 * 指定した条件のタグの内容を0から番号指定して返す。<BR>
	 * 負の番号は末尾から数える。<BR>
	 */
	public String getTagValue(InputStream in, int index) {
		// Example with three values: index -1 becomes 2 and returns the last one, while 3 or -4
		// fall outside and give null, as does any index on an empty list.
		String val = null;
		List l = getTagValues(in);
		if(l != null) {
			if(index < 0) {
				index = l.size() + index;
			}
			if(index >= 0 && index < l.size()) {
				val = (String)l.get(index);
			}
		}
		return val;

	}

	/**
	 * 指定した条件のタグの内容をリストで返す。<BR>
	 */
	public List getTagValues(InputStream in) {
		// A fresh handler is built per call; parse errors are only logged, so a broken document
		// yields the values found before the error, or an empty list.
		List l = new ArrayList();
		try {
			XMLReader parser = getXMLReader();
			GenericHandler handler = new GenericHandler(this, l);
			parser.setContentHandler(handler);
			parser.parse(new InputSource(in));
		}catch(Exception e) {
			log.debug(e.getMessage(), e);
		}
		return l;
	}

	static class GenericHandler extends DefaultHandler {

		private List tagValList;

		private int currTotalTagLevel;
		private int currTotalTagIndex;
		private int currTargetTagLevel;
		private int currTargetTagIndex;
		private int currLevel;
		private int currIndex;
		private String currTagVal;
		/**
		 * Set from the start of a matching get element until its end; while set, all text is
		 * appended, including that of child elements, so a v element holding a, then b with c,
		 * then d yields "acd".
		 */
		private boolean blOK;


		final GetTagValueFilter owner;

		/**
		 * コンストラクタ<BR>
		 */
		public GenericHandler(GetTagValueFilter owner, List stringList) {
			this.owner = owner;
			//初期化
			currTotalTagLevel = -1;
			currTotalTagIndex = 0;
			currTargetTagLevel = -1;
			currTargetTagIndex = 0;
			currLevel = -1;
			currIndex = 0;
			currTagVal = "";
			blOK = false;

			tagValList = stringList;
		}

		/**
		 * Depth is counted from the first element matching the target condition; with the default
		 * empty conditions that is the document root.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			currTotalTagLevel++;
			if(currTargetTagLevel < 0) {
				if((owner.filterTargetNameSpace.equals("")||namespaceURI.equals(owner.filterTargetNameSpace)) && (owner.filterTargetTagName.equals("")||localName.equals(owner.filterTargetTagName))) {
					currTargetTagLevel = 0;
					currTargetTagIndex = 0;
				}
			} else {
				currTargetTagLevel++;
			}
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

		public void characters(char[] ch, int start, int length) throws SAXException {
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

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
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

		private void startElement2(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

			// A nested get element restarts the buffer, so only the inner value is added, and the
			// outer one is dropped because blOK is already false at its end.
			if(namespaceURI.equals(owner.filterGetNameSpace) && localName.equals(owner.filterGetTagName)) {
				blOK = true;
				currTagVal = "";
			}
		}

		private void characters2(char[] ch, int start, int length) throws SAXException {
			if(blOK) {
				currTagVal += new String(ch, start, length);
			}
		}

		private void endElement2(String namespaceURI, String localName, String qName) throws SAXException {
			//取得対象タグの終了時のみ内容を追加する
			if(blOK && namespaceURI.equals(owner.filterGetNameSpace) && localName.equals(owner.filterGetTagName)) {
				tagValList.add(currTagVal);
				blOK = false;
			}
		}
	}

	/**
	 * Namespace awareness fills namespaceURI and localName for the comparisons; external general
	 * and parameter entities are not loaded.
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

}
