/*
 * Loads a sample XML response into a payload and sends it through a two-step pipeline: a
 * BuiltinFilter constructed with 1, then a ConsoleWriter. System properties are loaded in setUp
 * before each test. Any exception from loading or sending fails the test with its text.
 */
package tellevia.client.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.ConsoleWriter;
import tellevia.bus.processor.misp.BuiltinFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * BuiltinFilter XML2CSV test
 * 
 */
public class BuiltinFilterTestXml2Csv extends TestCase {
    protected void setUp() throws Exception {
        SystemProps.loadSystemProperties();
    }

    public void testInsert() {
        try {
            // Reads a raw XML-format FeatureCollection document
            ConsoleWriter writer = new ConsoleWriter();
            StandardMessage msg = new StandardMessage();
            StandardPayload payload = new StandardPayload();
            payload.load(new File(
                    "./sample_2/building_getfeature_response_sample.xml"));
            msg.setPayload(payload);
            msg.setProcessorList(new ArrayList());
            msg.getProcessorList().add(
                    new BuiltinFilter(1));
            msg.getProcessorList().add(writer);
            // The properties are created and filled before send(); the only entry is the
            // csvfilereader input encoding.
            msg.setProperties(new Properties());
            msg.getProperties().setProperty(
                    "csvfilereader.input.encoding",
                    "Shift_JIS");
            msg.send();
        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }
    }
}
