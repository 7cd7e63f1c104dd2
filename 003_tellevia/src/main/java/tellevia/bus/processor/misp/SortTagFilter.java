/*
 * Rewrites a message's XML payload into a temporary file in the work directory and makes that file
 * the new payload. process delegates the rewrite to transform, which hands the target namespace
 * and tag name to SortXmlTag. transform2 holds a SAX pipeline in which SortTagFilterImpl sits
 * between a namespace-aware parser and an XMLSerializer. The filter forwards the target element's
 * own tags and its direct text unchanged. For each direct child of the target, it buffers the
 * descendant text by tag path and re-emits it so that content under the same path is grouped
 * inside one element. On failure the temporary file is deleted and a BuiltinFilterException is
 * thrown.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.csv.SortXmlTag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

/**
 * Processor that groups the contents of a target XML tag by tag path.
 *
 */
public class SortTagFilter implements Processor {
	private static Log log = LogFactory.getLog(SortTagFilter.class);

	/**
	 * An empty namespace or an empty tag name acts as a wildcard when SortTagFilterImpl looks for
	 * the target element.
	 */
	private String targetNameSpace = "";
	private String targetTagName = "";
    /**
     * Separators for the internal path keys: one element is uri<local, and a path joins such parts
     * with >. For example, "<a>urn:x<b" is b in namespace urn:x under an a that has no namespace.
     */
    private String INTERNAL_TAG_SEP = ">";
    private String INTERNAL_NAMESPACE_SEP = "<";
	private File               workDir = new File(SystemProps.get("system.work.path", "./work"));
	
	public SortTagFilter(String nameSpace, String tagName) {
		targetNameSpace = nameSpace;
		targetTagName = tagName;
	}
	
	/**
	 * A null message is rejected before any file is created.
	 */
	public void process(Message message) throws ProcessorException {

		if(message ==null) {
			ProcessorException ex = new BuiltinFilterException("A message is null.");
			ex.fillInStackTrace();
			throw ex;
		}

		File	workFile = null;
		try {
            // テンポラリファイルの作成
	    	workFile = File.createTempFile(SortTagFilter.class.getName(), ".xml", workDir);
	    	// The output is flushed and closed before the file is attached, so the new payload
	    	// holds the complete document. Both streams are closed also when the transform fails.
	        try (OutputStream    out = new BufferedOutputStream(new FileOutputStream(workFile));
	    		InputStream		in = new BufferedInputStream(message.getPayload().getInputStream())) {
	    		transform(in,out);
	    	}

	    	// メッセージの更新
	    	StandardPayload	payload = new StandardPayload();

	    	payload.attach(workFile);
	    	message.setPayload(payload);
		}
		catch(Exception e) {
			// A partly written output file is removed on any failure, and the message keeps its
			// original payload because setPayload is not reached.
			if(workFile != null) workFile.delete();
			log.error(e.getMessage(),e);

			BuiltinFilterException ex = new BuiltinFilterException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}
	
	/**
	 * メイン変換処理
	 * @param in SAX入力ストリーム
	 * @param out SAX出力ストリーム
	 */
	protected void transform(InputStream in, OutputStream out) throws ProcessorException{ 
		// A fresh SortXmlTag is built on each call, so no parse state carries over between
		// messages.
		SortXmlTag sortXmlTag = new SortXmlTag(targetNameSpace, targetTagName,"_");
		sortXmlTag.transform(in, out);
	}
	
	/**
	 * メイン変換処理
	 * @param in SAX入力ストリーム
	 * @param out SAX出力ストリーム
	 */
	protected void transform2(InputStream in, OutputStream out) throws ProcessorException{ 
		try {
			// The serializer is the filter's content handler, so every event the filter forwards
			// is written to out.
			ContentHandler  contentHandler = getSerializer(out);
			XMLReader       parser = getXMLReader();
            XMLFilter       filter = new SortTagFilterImpl(this, parser);
            filter.setContentHandler(contentHandler);
            // Calling parse on the filter drives the wrapped parser, whose events pass through
            // SortTagFilterImpl first.
            filter.parse(new InputSource(in));
		}
		catch(Exception e) {
			log.error(e.getMessage(),e);

			ProcessorException ex = new BuiltinFilterException(e.getMessage());
	    	// The cause's stack trace is copied onto the new exception, whereas process uses
	    	// fillInStackTrace.
	    	ex.setStackTrace(e.getStackTrace());
	    	
	    	throw ex;
		}
	}
	
	   private XMLReader getXMLReader() throws ParserConfigurationException, SAXException {

	        SAXParserFactory factory = SAXParserFactory.newInstance();
	        // Namespace awareness is needed because the filter matches elements and builds path
	        // keys from uri and localName, which a parser without it may leave empty.
	        factory.setFeature("http://xml.org/sax/features/namespaces", true);
	        
	        SAXParser   parser = factory.newSAXParser();
	        XMLReader   xmlReader = parser.getXMLReader();
	        
	        xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
	        // do not resolve external entities
	        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	        return xmlReader;
	    }

	    private XMLSerializer getSerializer(OutputStream out) {
	        OutputFormat    formatter = new OutputFormat();
	        // Whitespace in text is preserved, so buffered text is written back as it was read.
	        formatter.setPreserveSpace(true);
	        XMLSerializer   serializer = new XMLSerializer(out, formatter);

	        return serializer;
	    }
	  
	protected static class SortTagAttribute {
        String name;
        String value;
    }
	

	/**
	 * One buffered text run of a target's child, or an empty placeholder. It holds the run's path
	 * key, depth, document position and text, plus a status that stops outputElement from emitting
	 * it twice.
	 */
	protected static class SortTagElement implements Comparator{
		/**
		 * sts moves from NOT_OUTPUTED to OUTPUTING when emission starts and to OUTPUTED once its
		 * closing tags are written. outputElement acts only on NOT_OUTPUTED entries, which keeps
		 * its recursion from re-entering an element in progress.
		 */
		static int STS_NOT_OUTPUTED = 0;
		static int STS_OUTPUTING = 1;
		static int STS_OUTPUTED = 2;
		String tagText;
		long index;
		long level;
		StringBuffer buf;
		int sts;

        SortTagElement(String tagText, long level, long index, StringBuffer buf) {
		    this.tagText = tagText;
		    this.level = level;
		    this.index = index;
		    this.buf = buf;
		    this.sts = STS_NOT_OUTPUTED;
		}

		public SortTagElement() {
			super();
		}

        /**
         * Orders by path text, then by document index. Equal path and index, or any argument that
         * is not a SortTagElement, gives 0.
         */
        public int compare(Object o1, Object o2) {
            int rc = 0;
            if (o1 instanceof SortTagElement && o1 != null
                    && o2 instanceof SortTagElement && o2 != null) {
                SortTagElement    obj1 = (SortTagElement) o1;
                SortTagElement    obj2 = (SortTagElement) o2;
//              result
//                  > 0: o1>o2
//                  = 0: o1=o2
//                  < 0: o1<o2
                rc = obj1.tagText.compareTo(obj2.tagText);
                if (rc == 0) {
                    if (obj1.index > obj2.index) {
                        rc = 1;
                    }
                    else if (obj1.index < obj2.index) {
                        rc = -1;
                    }
                }
            }
            return rc;
        }

    }

	/**
	 * currTagLevel is -1 outside the target, 0 directly inside it, and n+1 inside a child nested n
	 * deep. Events at -1 and 0 pass through. Inside a child of the target, start tags, end tags
	 * and text are held back and replayed when that child closes.
	 */
	static class SortTagFilterImpl extends XMLFilterImpl {
	    
		final private SortTagFilter         owner;
	    
		/**
		 * Counts every characters call, inside or outside the target, which gives each buffered
		 * entry its document order. It is reset when a new direct child of the target starts.
		 */
		private int				currTagIndex;
	    private int             currTagLevel;

	    /**
	     * Open elements below the target, as uri<local parts.
	     */
	    private List currTagTree;
	    private List currTagDataList;
	    /**
	     * Attributes per path key. Repeated elements on the same path share one entry.
	     */
	    private Map currTagAttrList;
	    /**
	     * Number of text runs since the most recent start tag; zero at an end tag means no text
	     * arrived in between.
	     */
	    private int             currCharNum;

		public SortTagFilterImpl(SortTagFilter owner, XMLReader parser) {
		    super(parser);
		    this.owner = owner;
	        currTagIndex = 0;
	        currTagLevel = -1;
	        currTagTree = new ArrayList();
	        currTagDataList = new ArrayList();
	        currTagAttrList = new HashMap();
	        currCharNum = 0;
		}

        /**
         * Joins the parts with > into a key; for example, ["<a", "<b"] gives "<a><b".
         */
        private String makeTagTreeText(List lstName) {
            String  fullName = "";
            int     cnt;
            
            for(cnt = 0; cnt < lstName.size(); cnt++) {
                if (cnt > 0) fullName += owner.INTERNAL_TAG_SEP;
                fullName += (String)lstName.get(cnt);
            }
            return fullName;
        }

        /**
         * Same join over the first maxIndex+1 parts, giving an ancestor's key; maxIndex 0 yields
         * only the top part.
         */
        private String makeTagTreeText(String[] lstName, int maxIndex) {
            String  fullName = "";
            int     cnt;
            
            for(cnt = 0; cnt < lstName.length && cnt <= maxIndex; cnt++) {
                if (cnt > 0) fullName += owner.INTERNAL_TAG_SEP;
                fullName += lstName[cnt];
            }
            return fullName;
        }

        /**
         * Reverses makeTagTreeText by splitting a key on >; a key without a separator becomes a
         * one-part array.
         */
        private String[] makeTagTreeList(String treeText) {
            String[]  tagList;
            
            if (treeText.indexOf(owner.INTERNAL_TAG_SEP) > 0) {
                tagList = treeText.split(owner.INTERNAL_TAG_SEP);
            }
            else {
                tagList = new String[1];
                tagList[0] = treeText;
            }
            
            return tagList;
        }
        
        public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes atts)
            throws SAXException {
	    	
    	    ContentHandler handler = getContentHandler();
    	    
            if (handler == null) { 
	        	return;
	        }
            String  currTagTreeText;
            // Inside the target the element is only recorded, and the return skips
            // handler.startElement.
            if (currTagLevel >= 0) {
                // A new direct child of the target starts a fresh group, so the index, path,
                // buffered entries and attributes are reset.
                if (currTagLevel == 0) {
                    currTagIndex = 0;
                    currTagTree.clear();
                    currTagDataList.clear();
                    currTagAttrList.clear();
                }
                
                currTagTree.add(uri + owner.INTERNAL_NAMESPACE_SEP + localName);
                currTagTreeText = makeTagTreeText(currTagTree);
                
                AttributesImpl  newAtts = null;
                if (currTagAttrList.get(currTagTreeText) == null) {
                    newAtts = new AttributesImpl();
                    currTagAttrList.put(currTagTreeText, newAtts);
                }
                else {
                    newAtts = (AttributesImpl)currTagAttrList.get(currTagTreeText);
                }
                
                for(int cnt = 0; cnt < atts.getLength(); cnt++) {
                    // Only attributes not yet present for this path are added. For example, for <b
                    // x="1"/> followed by <b x="2"/> on the same path, x="1" is kept.
                    int index = newAtts.getIndex(atts.getURI(cnt), atts.getLocalName(cnt));
                    if (index < 0) {
                        newAtts.addAttribute(atts.getURI(cnt), atts.getLocalName(cnt), atts.getQName(cnt), atts.getType(cnt), atts.getValue(cnt));
                    }
                }
                
                // Reset so that endElement can tell whether this element got any text before it
                // closed.
                currCharNum = 0;
                currTagLevel++;
                return;
            }
    	    else {
    	        // The first element matching both the namespace and the local name switches the
    	        // filter to level 0, and like any element outside the target it is still
    	        // forwarded.
    	        if (((owner.targetNameSpace.equals("") || uri.equals(owner.targetNameSpace)) &&
    	        		(owner.targetTagName.equals("") || localName.equals(owner.targetTagName)))) {
    	            SortTagFilter.log.debug("Match TARGET XML TAG " + owner.targetTagName);
    	            this.currTagLevel = 0;
    	        }
    	    }

		    handler.startElement(uri, localName, qName, atts);
		}

		public void characters(char[] ch, int start, int length)
			throws SAXException {

            ContentHandler  handler = getContentHandler();
	        if (handler == null) {
	        	return;
	        }
	        currTagIndex++;
	        // Text directly in the target or outside it is forwarded at once; deeper text is
	        // buffered under its current path.
	        if (currTagLevel > 0) {
                StringBuffer    buf = new StringBuffer();
                buf.append(ch, start, length);
                
                String  currTagTreeText = makeTagTreeText(currTagTree);
                currTagDataList.add(new SortTagElement(currTagTreeText, currTagLevel, currTagIndex, buf));
                currCharNum++;
	        }
	        else {
	        
	        	handler.characters(ch, start, length);
	        }
		}
	    
		public void endElement(String uri, String localName, String qName)
			throws SAXException {

		    ContentHandler handler = getContentHandler();
		    if (handler == null) { 
		    	return;
			}
		    // An element with no text since the last start tag gets an empty entry, so its tags
		    // still appear on output. Its part is then popped from the path.
		    if (currTagLevel > 0) {
	            String  currTagTreeText;
                if (currCharNum == 0) {
                    currTagTreeText = makeTagTreeText(currTagTree);
                    StringBuffer    buf = new StringBuffer();
                    currTagDataList.add(new SortTagElement(currTagTreeText, currTagLevel, currTagIndex, buf));
                }
                if (currTagTree.size() > 0) {
                    currTagTree.remove(currTagTree.size()-1);
                }
		    }
		    // Level 1 here means a direct child of the target is closing, so its whole buffered
		    // group is written before the level drops to 0.
		    if (currTagLevel == 1) {
                handleTagEnd(handler);
            }
		    if (currTagLevel >= 0) {
		        currTagLevel--;
		    }
            // Only the target's own end tag (level 0 going to -1) and end tags outside the target
            // reach the handler here. Nested end tags are replayed by handleTagEnd.
            if (currTagLevel < 0) {
			    handler.endElement(uri, localName, qName);
		    	return;
            }
		}

        /**
         * Emits the buffered entries in arrival order from the top level; entries already written
         * by an earlier entry's recursion are skipped because of their status. Attributes are not
         * cleared here, since outputElement removes each one as it uses it.
         */
        private void handleTagEnd(ContentHandler handler) 
            throws SAXException {
            
            {
                int currOutputLevel;
                int currOutputIndex;
                
                currOutputLevel = 0;
                currOutputIndex = 0;
                for(currOutputIndex = 0; currOutputIndex < currTagDataList.size(); currOutputIndex++) {
                    SortTagElement nextElement = (SortTagElement)currTagDataList.get(currOutputIndex);
                    outputElement(handler, nextElement, currOutputLevel);
                }

                currTagTree.clear();
                currTagDataList.clear();
            }
        }

        private void outputElement(ContentHandler handler, SortTagElement element, int currOutputLevel)
            throws SAXException {
            if (element.sts == SortTagElement.STS_NOT_OUTPUTED) {
                element.sts = SortTagElement.STS_OUTPUTING;
                String fullName = element.tagText;
                String[] tagTree = makeTagTreeList(fullName);
                
                // Opens the path from currOutputLevel downward: for "<a><b", level 0 opens a and
                // b, and level 1 opens only b. Each prefix's attributes are used once and then
                // removed, so an element reopened later on that path gets none. qName is passed
                // empty.
                for(int cnti = currOutputLevel; cnti < tagTree.length; cnti++) {
                    String[] temp = tagTree[cnti].split(owner.INTERNAL_NAMESPACE_SEP);
                    String  currTagText = makeTagTreeText(tagTree, cnti);
                    AttributesImpl atts;
                    if (currTagAttrList.get(currTagText) == null) {
                        atts = new AttributesImpl();
                    }
                    else {
                        atts = (AttributesImpl)currTagAttrList.get(currTagText);
                    }
                    currTagAttrList.remove(currTagText);
                    handler.startElement(temp[0], temp[1], "", atts);
                }
                // Empty placeholder entries emit only tags.
                if (element.buf.length() > 0) {
                    char[] data =  new String(element.buf).toCharArray();
                    handler.characters(data, 0, data.length);
                }

                // Closes from the deepest part up to currOutputLevel. Before each close, every
                // unwritten entry on that path or below it is emitted inside the still-open
                // element, opening only the levels beneath. For example, entries on paths a>b "1",
                // a>c "2" and a>b "3" yield <a><b>13</b><c>2</c></a>: the second b text joins the
                // open b, and c is written before a closes.
                for(int cnti = tagTree.length; cnti --> currOutputLevel; ) {
                    String  currTagText = makeTagTreeText(tagTree, cnti);
                    
                    // output the remaining elements below the same tag path before closing it
                    for(int cntj = 0; cntj < currTagDataList.size(); cntj++) {
                        SortTagElement nextElement = (SortTagElement)currTagDataList.get(cntj);
                        if (nextElement.tagText.equals(currTagText) || 
                        		nextElement.tagText.startsWith(currTagText + owner.INTERNAL_TAG_SEP)) {
                            outputElement(handler, nextElement, cnti+1);
                        }
                    }
                    String[] temp = tagTree[cnti].split(owner.INTERNAL_NAMESPACE_SEP);
                    handler.endElement(temp[0], temp[1], "");
                }
                
                // The entry is marked done only after all its closing tags are written, so
                // recursive calls made in between see it as in progress and skip it.
                element.sts = SortTagElement.STS_OUTPUTED;
            }
        }
    }
}
