/*
 * Two tests each send one payload through a single XslTransformer configured with an XSLT file.
 * The first transforms a building XML sample and keeps the XML declaration; the second transforms
 * a csvx XML file and omits it. Both set the transformer's encoding property and only print
 * exceptions, so JUnit records them as passed whatever send() throws.
 */
package tellevia.client.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * xsltのテスト
 *
 */
public class XsltTest extends TestCase {

	protected void setUp() throws Exception {
		SystemProps.loadSystemProperties();
	}

	public void testBuldingXmlTrans() {
		
		XslTransformer transformer = new XslTransformer();
		transformer.setXsltFile("./work/xslt/building_xml2csvx_01.xslt");
		StandardMessage msg = new StandardMessage();
		StandardPayload  payload  = new StandardPayload();
		payload.attach(new File("./work/sample/building_sample_01.xml"));
		msg.setPayload(payload);
		msg.setProcessorList(new ArrayList());
		msg.getProcessorList().add(transformer);
		msg.setProperties(new Properties());
		msg.getProperties().setProperty("xslttransformer.xml.encoding","Shift_JIS");
		// The two tests differ only in stylesheet, input and this flag: "no" here, "yes" in
		// testCSVXTrans.
		msg.getProperties().setProperty("xslttransformer.omit.xml.declaration","no");
		
		try {
			msg.send();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	public void testCSVXTrans() {
		
		XslTransformer transformer = new XslTransformer();
		transformer.setXsltFile("./work/xslt/csvx2csv_dq_and_comma.xslt");
		StandardMessage msg = new StandardMessage();
		StandardPayload  payload  = new StandardPayload();
		payload.attach(new File("./work/tellevia.bus.processor.xslt.XsltTransformer8875.xml"));
		msg.setPayload(payload);
		msg.setProcessorList(new ArrayList());
		msg.getProcessorList().add(transformer);
		msg.setProperties(new Properties());
		msg.getProperties().setProperty("xslttransformer.xml.encoding","Shift_JIS");
		msg.getProperties().setProperty("xslttransformer.omit.xml.declaration","yes");
		
		try {
			msg.send();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	
}
