/*
 * Sends a sample XML request straight to a MispSoapClient with a fixed host and port and passes
 * the reply to a ConsoleWriter, with no conversion stage in between.
 */
package tellevia.client.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.ConsoleWriter;
import tellevia.bus.processor.misp.MispSoapClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Test mispsoapclient
 *
 */
public class MispSoapDirect extends TestCase {

	protected void setUp() throws Exception {
		SystemProps.loadSystemProperties();
	}

	public void testSoapDirect() {
		
		try {
			MispSoapClient client = new MispSoapClient();
			client.setHost("192.168.0.5");
			client.setPortNumber(5050);
			
			ConsoleWriter writer = new ConsoleWriter();
			StandardMessage msg = new StandardMessage();
			StandardPayload payload  = new StandardPayload();
			payload.load(new File("./sample/building_getfeature_sample.xml"));
			msg.setPayload(payload);
			msg.setProcessorList(new ArrayList());
			msg.getProcessorList().add(client);
			msg.getProcessorList().add(writer);
			// The properties object stays empty, so send() runs with no encoding or filter keys,
			// unlike the other pipelines in this package.
			msg.setProperties(new Properties());
			msg.send();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
