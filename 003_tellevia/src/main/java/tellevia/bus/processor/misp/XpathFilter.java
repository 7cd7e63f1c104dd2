/*
 * Flattens an XML message payload into text lines of the form "a/b/c<separator>value", one per
 * element with non-blank text, and replaces the payload with a temp file holding those lines.
 * process applies per-message overrides for encoding and separator, opens a temp file in the work
 * directory and passes both streams to transform. transform runs a namespace-aware SAX parse with
 * a fresh GenericHandler. GenericHandler tracks depth counters and a stack of element names.
 * Output begins at each element that matches the configured namespace and local name, and covers
 * that element and its descendants.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class XpathFilter implements Processor {
	public static final String PROPS_OUTPUT_ENCODING = "xpathfilter.output.encoding";
	public static final String PROPS_SEPARATOR = "xpathfilter.separator";

	public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(PROPS_OUTPUT_ENCODING, System.getProperty("system.os.encoding"));
	public static final String DEFAULT_SEPARATOR = SystemProps.get(PROPS_SEPARATOR, ":");

	private String outputEncoding = DEFAULT_OUTPUT_ENCODING;
	private String separator = DEFAULT_SEPARATOR;
	private static Log log = LogFactory.getLog(XpathFilter.class);

	/**
	 * An empty string matches any namespace or any local name, so with both left empty the
	 * document's root element is the match.
	 */
	private String filterTargetNameSpace = "";
	private String filterTargetTagName = "";
	/**
	 * Depth below the matched element at which output begins. At 0, paths start at the matched
	 * element itself; at 1, each child of it starts a fresh path.
	 */
	private int filterTargetLevel = 0;
	/**
	 * When true, only elements that had no child element are written, and text held directly by a
	 * parent is dropped.
	 */
	private boolean ONLY_TAG_ENDPOINT = false;
	private String XPATH_SEPARATOR = "/";
	private File workDir = new File(application.startup.SystemProps.get("system.work.path", "./work"));

	public XpathFilter() {
	}

	public XpathFilter(String nameSpace, String tagName) {
		filterTargetNameSpace = nameSpace;
		filterTargetTagName = tagName;
	}

	public void process(Message message) throws ProcessorException {
		if (message == null) {
			XpathFilterException e = new XpathFilterException("A message is null.");
			e.fillInStackTrace();
			throw e;
		}

		// A local copy keeps a message's encoding override from changing the instance default.
		String outputEncoding = this.outputEncoding;

		if (message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)) {
			outputEncoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);
		}

		if (message.getProperties().containsKey(PROPS_SEPARATOR)) {
			separator = message.getProperties().getProperty(PROPS_SEPARATOR);
		}

		try {
			// The temp file is named with the class name as prefix and ".xml" as suffix, is
			// written in outputEncoding and becomes the message's new payload.
			File workFile = File.createTempFile(XpathFilter.class.getName(), ".xml", workDir);
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(workFile), outputEncoding);
			InputStream in = new BufferedInputStream(message.getPayload().getInputStream());

			transform(in, out);
			in.close();
			out.flush();
			out.close();

			StandardPayload payload = new StandardPayload();
			payload.attach(workFile);
			message.setPayload(payload);
		} catch (Exception e) {
			// Any failure, including parse errors raised by transform, is rethrown as an
			// XpathFilterException that carries only the original message text.
			log.error(e.getMessage(), e);
			XpathFilterException ex = new XpathFilterException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	protected void transform(InputStream in, OutputStreamWriter out) throws ProcessorException {
		try {
			XMLReader parser = getXMLReader();
			// A new handler is made for each parse because it holds per-document counters and the
			// name stack.
			GenericHandler handler = new GenericHandler(this, out);
			handler.setSeparator(separator);
			parser.setContentHandler(handler);
			parser.parse(new InputSource(in));
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			XpathFilterException exception = new XpathFilterException(e.getMessage());
			exception.setStackTrace(e.getStackTrace());
			throw exception;
		}
	}

	// Writes the text of each element below the target element as "path<separator>value" lines.
	static class GenericHandler extends DefaultHandler {
		OutputStreamWriter out;
		private int currTotalTagLevel = -1;
		private int currTotalTagIndex = 0;
		/**
		 * -1 while outside a matched element; 0 on the matched element itself, then one higher for
		 * each nested level inside it.
		 */
		private int currTargetTagLevel = -1;
		private int currTargetTagIndex = 0;
		/**
		 * Depth relative to the level where output starts. A value of 0 means a new path begins
		 * here.
		 */
		private int currLevel = -1;
		private int currIndex = 0;
		private String separator = DEFAULT_SEPARATOR;
		/**
		 * Qualified names from the output start element down to the current element; makeXpath
		 * joins them into the line's path.
		 */
		private List currQNameTree = new ArrayList();
		private boolean currTagIsEndPoint = false;
		/**
		 * Text gathered since the last element start or end. It is cleared at both events, so it
		 * holds only the current run of text.
		 */
		private String currTagVal = "";
		final XpathFilter owner;

		public GenericHandler(XpathFilter filter, OutputStreamWriter out) {
			owner = filter;
			this.out = out;
		}

		private void outputStr(String str) {
			try {
				out.write(str);
			} catch (IOException e) {
			}
		}

		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			currTotalTagLevel++;
			if (currTargetTagLevel < 0) {
				// target element not entered yet: check whether this one matches
				if (((owner.filterTargetNameSpace.equals("")) || (namespaceURI.equals(owner.filterTargetNameSpace))) && ((owner.filterTargetTagName.equals("")) || (localName.equals(owner.filterTargetTagName)))) {
					currTargetTagLevel = 0;
					currTargetTagIndex = 0;
				}
			} else {
				currTargetTagLevel++;
			}

			// Example with the defaults (level 0) and target "order", given
			// <order><id>1</id></order>. On "order", currTargetTagLevel is 0, so currLevel resets
			// to 0. On "id", both counters become 1. Its end writes "order/id:1".
			if (currTargetTagLevel >= owner.filterTargetLevel) {
				if (currTargetTagLevel == owner.filterTargetLevel) {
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

			if (currTargetTagLevel >= 0) {
				currTargetTagIndex++;

				if (currTargetTagLevel >= owner.filterTargetLevel) {
					currIndex++;
					characters2(ch, start, length);
				}
			}
		}

		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			currTotalTagLevel--;

			if (currTargetTagLevel >= owner.filterTargetLevel) {
				endElement2(namespaceURI, localName, qName);

				if (currLevel >= 0) {
					currLevel--;
				}
			}

			// Dropping back to -1 after the matched element closes lets a later element with the
			// same name match again.
			if (currTargetTagLevel >= 0) {
				currTargetTagLevel--;
			}
		}

		private void startElement2(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			// At the output start element the path restarts, so each matched element produces
			// paths rooted at itself.
			if (currLevel == 0) {
				currQNameTree.clear();
			} else {
				if (!owner.ONLY_TAG_ENDPOINT) {
					// flush the parent's text collected before this child element
					String val = currTagVal.trim();

					if (val.length() > 0) {
						outputStr(makeXpath(currQNameTree) + separator + val + "\n");
					}
				}
			}

			currQNameTree.add(qName);

			// Assume a leaf until a child ends. endElement2 clears this flag, so when the parent
			// later closes it sees false.
			currTagIsEndPoint = true;
			currTagVal = "";
		}

		private void characters2(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver one text node in several chunks, so the chunks are appended rather
			// than replaced.
			currTagVal += new String(ch, start, length);
		}

		// Joins the element names with XPATH_SEPARATOR.
		private String makeXpath(List qNameList) {
			String fullName = "";

			for (int cnt = 0; cnt < qNameList.size(); cnt++) {
				if (cnt > 0) {
					fullName += owner.XPATH_SEPARATOR;
				}

				fullName += (String)qNameList.get(cnt);
			}

			return fullName;
		}

		private void endElement2(String namespaceURI, String localName, String qName) throws SAXException {
			// For <a><b>x</b>y</a> with ONLY_TAG_ENDPOINT false, this writes "a/b:x" and then
			// "a:y". With it true, only "a/b:x" is written, because "a" lost its leaf flag when
			// "b" closed.
			if ((!owner.ONLY_TAG_ENDPOINT) || (currTagIsEndPoint)) {
				String val = currTagVal.trim();

				if (val.length() > 0) {
					outputStr(makeXpath(currQNameTree) + separator + val + "\n");
				}
			}

			currTagIsEndPoint = false;
			currTagVal = "";

			// Guards the pop against an empty stack.
			if (currQNameTree.size() > 0) {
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
	 * The namespaces feature is needed so that startElement receives the localName and
	 * namespaceURI it compares against the target. External general and parameter entities are not
	 * fetched.
	 */
	private XMLReader getXMLReader() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/namespaces", true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
		return xmlReader;
	}

	public String getOutputEncoding() {
		return outputEncoding;
	}

	public String getSeparator() {
		return separator;
	}

	public void setOutputEncoding(String outputEncoding) {
		this.outputEncoding = outputEncoding;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}
}
