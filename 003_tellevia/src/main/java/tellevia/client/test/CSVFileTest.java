/*
 * Sends a CSV sample through a CSVFileReader followed by an XslTransformer that applies the
 * configured XSLT file. The payload is filled with attach rather than load, and the input encoding
 * goes into the message properties under the csvfilereader key.
 */
package tellevia.client.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.csv.CSVFileReader;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * CSVFileProcessor Test
 *
 */
public class CSVFileTest extends TestCase {

	protected void setUp() throws Exception {
		SystemProps.loadSystemProperties();

	}
	
	public void testCsvFile(){
		CSVFileReader filereader = new CSVFileReader();
		XslTransformer xslt = new XslTransformer();
		xslt.setXsltFile("./work/xslt/building_csvx2xml_01.xslt");
		StandardMessage msg = new StandardMessage();
		StandardPayload  payload  = new StandardPayload();
		payload.attach(new File("./work/sample/bulding_sample_01.csv"));
		msg.setPayload(payload);
		msg.setProcessorList(new ArrayList());
		msg.getProcessorList().add(filereader);
		msg.getProcessorList().add(xslt);
		msg.setProperties(new Properties());
		msg.getProperties().setProperty("csvfilereader.input.encoding","Shift_JIS");
		
		// Exceptions from send() are only printed, so JUnit records the test as passed even when
		// the pipeline throws.
		try {
			msg.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
