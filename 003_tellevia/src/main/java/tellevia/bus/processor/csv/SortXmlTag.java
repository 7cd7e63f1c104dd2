/*
 * Regroups the text inside each child of a chosen target element so that text sharing the same
 * element path ends up under one element, in first-seen order, and writes the result as XML.
 * transform sends a namespace-aware SAX reader through SortXmlTagFilterImpl into an XMLSerializer
 * on the output stream. The filter passes events through until a matching target opens. From then
 * on it buffers each text run of a direct child's subtree as a SortTagElement keyed by its path,
 * and merges attributes per path. When that child closes, handleTagEnd replays the buffer, nesting
 * entries that share a path prefix together.
 */
package tellevia.bus.processor.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class SortXmlTag {
	private String targetNameSpace		= "";
	private String targetTagName		= "";
	private String convertTagName		= "";

	/**
	 * Paths are encoded as "uri<localName" per level, with levels joined by ">", e.g.
	 * "urn:x<a>urn:x<b". Both separators are also passed to String.split as regexes.
	 */
	private String INTERNAL_TAG_SEP			= ">";
	private String INTERNAL_NAMESPACE_SEP	= "<";

	public SortXmlTag(String inTargetNamespace, String inTargetTagName, String inConvertTagName) {
		targetNameSpace = inTargetNamespace;
		targetTagName = inTargetTagName;
		convertTagName = inConvertTagName;
	}

	/**
	 * Returns true on success and leaves both streams open for the caller. On any exception it
	 * prints the trace, closes in and out, and returns false.
	 */
	public boolean transform(InputStream in, OutputStream out) {
		boolean rc = true;

		try {
			ContentHandler	contentHandler;
			XMLReader		parser;
			XMLFilter		filter;

			// Docが"out"の Serializer を作成
			contentHandler = getSerializer(out);

			// XMLReaderの取得
			parser = getXMLReader();

			// XMLFilter の作成
			filter = new SortXmlTagFilterImpl(this, parser);

			// 変換後の出力先を設定
			filter.setContentHandler(contentHandler);

			// 入力の読み込み
			filter.parse(new InputSource(in));
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
			try {
				in.close();
				out.flush();
				out.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		return rc;
	}

	protected static class SortTagAttribute {
		String	name;
		String	value;
	}
	
	/**
	 * compare orders by path text, then by index. sts tracks the replay progress of each entry in
	 * outputElement.
	 */
	protected static class SortTagElement implements Comparator{
		/**
		 * OUTPUTING is set before the close loop scans the list, so an entry being written is not
		 * written again from inside its own recursion.
		 */
		static int STS_NOT_OUTPUTED	= 0;
		static int STS_OUTPUTING	= 1;
		static int STS_OUTPUTED		= 2;

		String		tagText;
		long		level;
		/**
		 * Position of this text run among the character events counted since the current direct
		 * child of the target opened.
		 */
		long		index;
		StringBuffer	buf;
		int			sts;

		SortTagElement(String inTagText, long inLevel, long inIndex, StringBuffer inBuf) {
			tagText	= inTagText;
			level	= inLevel;
			index	= inIndex;
			buf 	= inBuf;
			sts 	= STS_NOT_OUTPUTED;
		}

		public SortTagElement() {
		}

		public int compare(Object arg0, Object arg1) {
			int rc = 0;
			if(arg0 instanceof SortTagElement && arg0 != null && 
					arg1 instanceof SortTagElement && arg1 != null){
				SortTagElement elm0 = (SortTagElement)arg0;
				SortTagElement elm1 = (SortTagElement)arg1;
				rc = elm0.tagText.compareTo(elm1.tagText);
				if(rc == 0){
					if(elm0.index > elm1.index){
						rc = 1;
					}else if(elm0.index < elm1.index){
						rc = -1;
					}
				}
			}
			return rc;
		}
		
	}
	
	static class SortXmlTagFilterImpl extends XMLFilterImpl {
		/**
		 * Reset to 0 when a direct child of the target opens, and incremented on every characters
		 * event.
		 */
		private int			currTagIndex;
		/**
		 * -1 outside the target, 0 on the target itself, 1 on its direct children, and deeper
		 * values below that.
		 */
		private int			currTagLevel;
		private List		currTagTree;
		private List		currTagDataList;
		/**
		 * Maps a path text to the AttributesImpl merged from every element seen on that path.
		 */
		private Map			currTagAttrList;
		/**
		 * Counts character events since the last startElement, so endElement can tell whether an
		 * element got any text.
		 */
		private int			currCharNum;

		final SortXmlTag owner;
		
		public SortXmlTagFilterImpl(SortXmlTag inOwner, XMLReader parser) {
			super(parser);
			owner = inOwner;
			currTagIndex 		= 0;
			currTagLevel 		= -1;
			currTagTree			= new ArrayList();
			currTagDataList		= new ArrayList();
			currTagAttrList		= new HashMap();
			currCharNum			= 0;
		}

		private String makeTagTreeText(List lstName) {
			String fullName = "";
			for (int cnt = 0; cnt < lstName.size(); cnt++) {
				if (cnt > 0)
					fullName += owner.INTERNAL_TAG_SEP;
				fullName += (String) lstName.get(cnt);
			}
			return fullName;
		}

		/**
		 * Joins only the first maxIndex+1 path levels, giving the prefix path of level maxIndex.
		 */
		private String makeTagTreeText(String[] lstName, int maxIndex) {
			String	fullName	= "";
			for(int cnt = 0; cnt < lstName.length; cnt ++){
				if(cnt > maxIndex)
					break;
				if(cnt > 0 )
					fullName += owner.INTERNAL_TAG_SEP;
				fullName += lstName[cnt];
			}
			return fullName;
		}
		
		private String[] makeTagTreeList(String inTreeText) {
			String[] tagList;
			// A path with no ">" is a single level, so it is wrapped without splitting.
			if(inTreeText.indexOf(owner.INTERNAL_TAG_SEP) > 0)
				tagList = inTreeText.split(owner.INTERNAL_TAG_SEP);
			else{
				tagList = new String[1];
				tagList[0] = inTreeText;
			} 
			return tagList;
		}

		public void startElement(String uri, String localName, String qname, Attributes atts) throws SAXException {
			ContentHandler	handler;

			handler = getContentHandler();

			if (handler == null)
				return;

			// Already inside the target: the element is only recorded, and it is emitted later by
			// handleTagEnd.
			if (currTagLevel >= 0) {
				++currTagLevel;
				if(currTagLevel == 1){
					// A new direct child starts a fresh buffer. Data from the previous child was
					// already flushed at its end.
					currTagIndex = 0;
					currTagTree.clear();
					currTagDataList.clear();
					currTagAttrList.clear();
				}
				currTagTree.add(uri + owner.INTERNAL_NAMESPACE_SEP + localName);

				String currTagTreeText = makeTagTreeText(currTagTree); 
				AttributesImpl newAtts = null;
				if(currTagAttrList.get(currTagTreeText) == null){
					newAtts = new AttributesImpl();
					currTagAttrList.put(currTagTreeText, newAtts);
				}else{
					newAtts = (AttributesImpl)currTagAttrList.get(currTagTreeText);
				}
				
				// Attributes are merged by uri and localName, and the first value wins. For two <a
				// x="1"/><a x="2"/> on the same path, only x="1" survives.
				for(int cnt = 0 ; cnt < atts.getLength() ;cnt ++){
					int index = newAtts.getIndex(atts.getURI(cnt), atts.getLocalName(cnt));
					if(index < 0)
						newAtts.addAttribute(atts.getURI(cnt),
									atts.getLocalName(cnt),
									atts.getQName(cnt),
									atts.getType(cnt),
									atts.getValue(cnt));
				}
				currCharNum = 0;
					
				// The start event is swallowed here; outputElement re-creates it with an empty
				// qName.
				return;
			} else {
				// An empty target namespace or tag name matches anything. Once inside a target,
				// nested elements with the same name are not treated as new targets.
				if ((owner.targetNameSpace.equals("") || uri.equals(owner.targetNameSpace)) &&
						(owner.targetTagName.equals("") || localName.equals(owner.targetTagName))) {
					currTagLevel = 0;
				}
			}

			handler.startElement(uri, localName, qname, atts);
		}

		public void characters(char ch[], int start, int length)
		throws SAXException {
			/*
			 * キャラクタデータのイベントを生成
			 */

			ContentHandler	handler;

			handler = getContentHandler();

			if (handler == null)
				return;

			++currTagIndex;
			if (currTagLevel > 0){
				StringBuffer	buf = new StringBuffer();
				buf.append(ch ,start, length);
				
				String currTagTreeText = makeTagTreeText(currTagTree);
				currTagDataList.add(new SortTagElement(currTagTreeText, currTagLevel,  currTagIndex,   buf));
				currCharNum ++;
			}else{
				handler.characters(ch, start, length);
			}
		}

		public void endElement(String uri, String localName, String qname) throws SAXException {
			ContentHandler handler;

			handler = getContentHandler();

			if (handler == null)
				return;

			if (currTagLevel > 0) {
				// An element closing with no text since the last start gets an empty entry, so it
				// is still re-created on output.
				if (currCharNum == 0){
					String currTagTreeText = makeTagTreeText(currTagTree);
					StringBuffer	buf = new StringBuffer();
					currTagDataList.add(new SortTagElement(currTagTreeText, currTagLevel,  currTagIndex,   buf));
				}
				
				if(currTagTree.size() > 0)
					currTagTree.remove(currTagTree.size() - 1);
			}

			// The end of a direct child triggers the replay of everything buffered for it, before
			// the level drops back to 0.
			if(currTagLevel == 1)
				handleTagEnd(handler);
				
			if (currTagLevel >= 0)
				--currTagLevel;

			// Only ends outside the target, or of the target itself (level 0 to -1), are
			// forwarded. Deeper ends come from outputElement.
			if(currTagLevel < 0)
				handler.endElement(uri, localName, qname);
		}

		private void handleTagEnd(ContentHandler handler) throws SAXException{
			int			currOutputLevel = 0;
			int			currOutputIndex = 0;
			
			currOutputLevel = 0;
			currOutputIndex = 0;
			
			// Entries are visited in document order. Entries already written by an earlier
			// recursion have sts OUTPUTED and are skipped.
			for(currOutputIndex = 0 ; currOutputIndex < currTagDataList.size() ;currOutputIndex ++){
				SortTagElement	targetSerial = (SortTagElement)currTagDataList.get(currOutputIndex);
				outputElement(handler, targetSerial, currOutputLevel);
			}
			
			currTagTree.clear();
			currTagDataList.clear();
		}
		
		private void outputElement(ContentHandler handler,
				SortTagElement currBaseTagSerial, int inOutputLevel) throws SAXException{
			AttributesImpl	atts;
			String baseTagText = "";
			String []		currBaseTagList;

			if(currBaseTagSerial.sts == SortTagElement.STS_NOT_OUTPUTED){
				currBaseTagSerial.sts  = SortTagElement.STS_OUTPUTING;
				
				baseTagText = currBaseTagSerial.tagText;
				currBaseTagList = makeTagTreeList(baseTagText);

				// Levels below inOutputLevel are already open in the caller, so only the remaining
				// levels of this path are started.
				for(int cnti = inOutputLevel ; cnti < currBaseTagList.length ; cnti ++){
					String[]	temp = currBaseTagList[cnti].split(owner.INTERNAL_NAMESPACE_SEP);
					/// Attr取得
					String currTagText = makeTagTreeText(currBaseTagList, cnti);
					if(currTagAttrList.get(currTagText) == null)
						atts = new AttributesImpl();
					else
						atts = (AttributesImpl)currTagAttrList.get(currTagText);
					// Removing the entry means any later start of the same path gets empty
					// attributes, so attributes are written once.
					currTagAttrList.remove(currTagText);
					
					String localName = temp[1];
					if(owner.convertTagName != null && owner.convertTagName.length() > 0){
						// The tag name is compiled as a regex. With convertTagName "_", "row_12"
						// becomes "row", and "a_1_2" becomes "a_1" because the group is greedy.
						Pattern pat = Pattern.compile("^(.*)" + owner.convertTagName + "[0-9]+$");
						Matcher mat = pat.matcher(localName);
						if(mat.find())
							localName = mat.group(1);
					}
					
					handler.startElement(temp[0],localName, "", atts);
				}
					
				if(currBaseTagSerial.buf.length() > 0){
					char[]		data = (new String(currBaseTagSerial.buf)).toCharArray();
					handler.characters(data, 0, data.length);
				}
				
				// Closes from the deepest level upward. Before each close it writes the other
				// entries under that prefix, starting them at cnti+1. Example: the entries a>b
				// "1", a>c "2", a>b "3" come out as a(b("1" "3") c("2")).
				for(int cnti = currBaseTagList.length ; cnti-- > inOutputLevel ; ){
					String currTagText = makeTagTreeText(currBaseTagList, cnti);
					for(int cntj = 0 ; cntj < currTagDataList.size() ; cntj ++){
						SortTagElement		currSortElm2 = (SortTagElement)currTagDataList.get(cntj);
						if(currSortElm2.tagText.equals(currTagText) || 
								currSortElm2.tagText.startsWith(currTagText + owner.INTERNAL_TAG_SEP)){
							outputElement(handler, currSortElm2, cnti + 1);
						}
					}
					
					String[]	temp = currBaseTagList[cnti].split(owner.INTERNAL_NAMESPACE_SEP);
					handler.endElement(temp[0],temp[1], "");
				}
				currBaseTagSerial.sts = SortTagElement.STS_OUTPUTED;
			}
		}
	}

	/**
	 * XMLReader
	 */
	private XMLReader getXMLReader() throws ParserConfigurationException,
			SAXException {
		SAXParserFactory factory = null;
		SAXParser parser = null;
		XMLReader xmlReader = null;

		// SAXParserのインスタンスを生成
		factory = SAXParserFactory.newInstance();
		// Namespaces must be on because the filter keys paths on uri and localName. External
		// general and parameter entities are not loaded.
		factory.setFeature("http://xml.org/sax/features/namespaces", true);
		// 外部エンティティを読み込まない
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser = factory.newSAXParser();
		xmlReader = parser.getXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);

		return xmlReader;
	}

	/**
	 * XMLSerializer
	 */
	private XMLSerializer getSerializer(OutputStream out) {
		OutputFormat formatter;

		formatter = new OutputFormat();
		// Whitespace is preserved so that replayed text runs are written as they were read.
		formatter.setPreserveSpace(true);

		XMLSerializer serializer;
		serializer = new XMLSerializer(out, formatter);
		return serializer;
	}
}
