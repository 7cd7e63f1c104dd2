/*
 * Reads a CSV sample and converts it with a CSVFileReader and then an XslTransformer using an
 * insert stylesheet. It sends the result through a MispSoapClient pointed at a fixed host and
 * port, then passes the reply to a ConsoleWriter. The processors run in the order of the add
 * calls, so the client comes after both conversion steps.
 */
package tellevia.client.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.ConsoleWriter;
import tellevia.bus.processor.csv.CSVFileReader;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Test mispsoapclient insert
 *
 */
public class MispInsertTest extends TestCase {

	protected void setUp() throws Exception {
		SystemProps.loadSystemProperties();
	}

	public void testInsert() {
		
		try {
			MispSoapClient client = new MispSoapClient();
			client.setHost("192.168.0.5");
			client.setPortNumber(5050);
			
			CSVFileReader reader = new CSVFileReader();
			XslTransformer transformer = new XslTransformer();
			transformer.setXsltFile("./sample/xslt/building_insert_csvx2xml.xslt");
			ConsoleWriter writer = new ConsoleWriter();
			StandardMessage msg = new StandardMessage();
			StandardPayload payload  = new StandardPayload();
			payload.load(new File("./sample/building_insert_sample.csv"));
			msg.setPayload(payload);
			msg.setProcessorList(new ArrayList());
			msg.getProcessorList().add(reader);
			msg.getProcessorList().add(transformer);
			msg.getProcessorList().add(client);
			msg.getProcessorList().add(writer);
			msg.setProperties(new Properties());
			// Only the reader's input encoding is set here; the client is configured through its
			// setters instead.
			msg.getProperties().setProperty("csvfilereader.input.encoding", "Shift_JIS");
			msg.send();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
