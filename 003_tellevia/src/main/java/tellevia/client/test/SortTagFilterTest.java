/*
 * Uses the same input branches as the CSV-to-XML BuiltinFilter test but adds a SortTagFilter
 * between the BuiltinFilter and the ConsoleWriter. setUp loads system properties. testInsert picks
 * an input by mode, fills the processor list, sets the CSV input encoding and sends once.
 * Exceptions are printed and not reported as failures.
 */
package tellevia.client.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.ConsoleWriter;
import tellevia.bus.processor.csv.CSVFileReader;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.misp.SortTagFilter;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * SortTagFilter test
 * 
 */
public class SortTagFilterTest extends TestCase {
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

			transformer.setXsltFile("./sample_2/xslt/building_insert_csvx2xml.xslt");

			msg.setProcessorList(new ArrayList());
			// With mode 1 the list becomes [BuiltinFilter(0), SortTagFilter, writer]. Mode 2 adds
			// the transformer first, and mode 3 adds the reader then the transformer, reading the
			// CSV from an absolute path.
			int mode = 1;
			// mode 1 readRawInsertRequest
			if (mode == 1) {
				payload.load(new File("./sample_2/building_insert_sample_raw.xml"));
				msg.setPayload(payload);
			} else if (mode == 2) {
				// mode 2 readCsvxInsertRequest
				payload.load(new File(
						"./sample_2/building_insert_sample_csvx.xml"));
				msg.setPayload(payload);
				msg.getProcessorList().add(transformer);
			} else if (mode == 3) {
				// mode 3 readCsvInsertRequest
				payload.load(new File("C:/building_insert_sample.csv"));
				msg.setPayload(payload);
				msg.getProcessorList().add(reader);
				msg.getProcessorList().add(transformer);
			}

			// Added after the input branch, so both filters come after any reader or transformer
			// in the list.
			msg.getProcessorList().add(
					new BuiltinFilter(0));
			// SortTagFilter
			msg.getProcessorList().add(
					new SortTagFilter("", "Insert"));
			msg.getProcessorList().add(writer);
			msg.setProperties(new Properties());
			msg.getProperties().setProperty(
					"csvfilereader.input.encoding",
					"Shift_JIS");
			msg.send();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
