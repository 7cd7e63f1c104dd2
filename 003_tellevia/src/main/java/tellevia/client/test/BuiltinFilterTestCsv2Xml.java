/*
 * Builds one message pipeline, sends it once, and fails the JUnit test if any exception escapes.
 * setUp loads system properties before each test. testInsert fills a StandardPayload from a sample
 * file, attaches it to a StandardMessage, and builds a processor list ending with a BuiltinFilter
 * and a ConsoleWriter, in the order of the add calls. The message properties carry an input
 * encoding under the csvfilereader key.
 */
package tellevia.client.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.ConsoleWriter;
import tellevia.bus.processor.csv.CSVFileReader;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * BuiltinFilter raw insert request or CSV2XML test
 * 
 */
public class BuiltinFilterTestCsv2Xml extends TestCase {
    protected void setUp() throws Exception {
        SystemProps.loadSystemProperties();
    }

    public void testInsert() {
        try {
            StandardMessage msg = new StandardMessage();
            ConsoleWriter writer = new ConsoleWriter();
            StandardPayload payload = new StandardPayload();
            CSVFileReader reader = new CSVFileReader();
            XslTransformer transformer = new XslTransformer();

            transformer
                    .setXsltFile("./sample_2/xslt/building_insert_csvx2xml.xslt");

            msg.setProcessorList(new ArrayList());

            // mode picks the input: 1 loads the XML sample and adds no extra processors, 2 loads a
            // csvx XML sample and adds the transformer first, and 3 loads a CSV file and adds the
            // reader then the transformer. With mode 1 the list ends as [BuiltinFilter(0),
            // writer]; with mode 3 it ends as [reader, transformer, BuiltinFilter(0), writer].
            int mode = 1;
            // mode 1 readRawInsertRequest
            if (mode == 1) {
                payload.load(new File(
                        "./sample_2/building_insert_sample.xml"));
                msg.setPayload(payload);
            } else if (mode == 2) {
                // mode 2 readCsvxInsertRequest
                payload.load(new File(
                        "./sample_2/building_insert_sample_csvx.xml"));
                msg.setPayload(payload);
                msg.getProcessorList().add(transformer);
            } else if (mode == 3) {
                // mode 3 readCsvInsertRequest
                payload.load(new File(
                        "./sample_2/building_insert_sample.csv"));
                msg.setPayload(payload);
                msg.getProcessorList().add(reader);
                msg.getProcessorList().add(transformer);
            }
            // Added after whichever input branch ran, so in the list the filter comes after any
            // reader or transformer.
            msg.getProcessorList().add(
                    new BuiltinFilter(0));
            msg.getProcessorList().add(writer);
            msg.setProperties(new Properties());
            msg.getProperties().setProperty(
                    "csvfilereader.input.encoding",
                    "Shift_JIS");
            msg.send();

        } catch (Exception e) {
            e.printStackTrace();
            // fail turns any exception, such as a missing sample file, into a test failure
            // carrying the exception text.
            fail(e.toString());
        }
    }
}
