/*
 * Runs a four-stage pipeline on a sample XML request: GetFeatureFilterReader, a MispSoapClient set
 * to a fixed host and port, an XslTransformer with an XML-to-csvx stylesheet, and a CSVFileWriter
 * with its own csvx-to-csv template. Verbose mode is switched off on the message. The writer's
 * encoding and output path, and the client's filter type, are given as message properties before
 * send().
 */
package tellevia.client.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.csv.CSVFileWriter;
import tellevia.bus.processor.misp.GetFeatureFilterReader;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * MispのGetFeature Test
 *
 */
public class MispGetFeatureTest extends TestCase {

	protected void setUp() throws Exception {
		SystemProps.loadSystemProperties();
	}

	public void testGetFeature() {
		
		try {
			GetFeatureFilterReader reader = new GetFeatureFilterReader();
			
			MispSoapClient client = new MispSoapClient();
			client.setHost("192.168.0.5");
			client.setPortNumber(5050);
			
			XslTransformer transformer1 = new XslTransformer();
			transformer1.setXsltFile("./sample/xslt/building_getfeature_xml2csvx.xslt");

			CSVFileWriter wrt = new CSVFileWriter();
			
			wrt.setCsvx2csvTempalte("./sample/xslt/csvx2csv_dq_and_comma.xslt");

			
			StandardMessage msg = new StandardMessage();
			msg.setVerboseMode(false);
			StandardPayload payload = new StandardPayload();
			
			payload.load(new File("./sample/building_getfeature_sample.xml"));
			msg.setPayload(payload);
			msg.setProcessorList(new ArrayList());
			
			msg.getProcessorList().add(reader);
			msg.getProcessorList().add(client);
			msg.getProcessorList().add(transformer1);
			msg.getProcessorList().add(wrt);
			msg.setProperties(new Properties());
			msg.getProperties().setProperty("csvfilewriter.output.encoding", "Shift_JIS");
			// The output path value is itself a key-style string and is passed through unchanged
			// for the writer to read.
			msg.getProperties().setProperty("csvfilewriter.output.path", "csvfilewriter.value.output.path.stdout");
			msg.getProperties().setProperty("mispsoapclient.filter.type", "mispsoapclient.filter.xml");
			msg.send();
			
		} catch (Exception ex) {
			// Failures are printed only; the test is not marked as failed.
			ex.printStackTrace();
		}

	}

}
