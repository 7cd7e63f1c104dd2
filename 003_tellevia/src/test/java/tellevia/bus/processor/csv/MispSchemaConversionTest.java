/*
 * Round-trips the road schema through its CSV and XML Schema forms and runs the generated
 * stylesheets end to end. testRejections covers a malformed schema CSV, the messages
 * validate(true) gives for copies of road.csv edited by string replacement, and an XML file that
 * isn't a schema. testCsvcfgXslts saves road.csv as road.xsd, loads a csvcfg pointing at it,
 * generates the three XSLTs and runs each through an XslTransformer message, comparing output by
 * substring. Files go into a temp directory made before each test.
 */
package tellevia.bus.processor.csv;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.main.CommandRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import junit.framework.TestCase;

/**
 * The schema CSV and XML Schema forms of MispSchema, and the XSLTs a csvcfg file makes.
 */
public class MispSchemaConversionTest extends TestCase {
    private File dir;

    protected void setUp() throws Exception {
        dir = CommandRunner.tempDir();
        new File("work").mkdirs();
    }

    private File write(String name, String content) throws Exception {
        return CommandRunner.write(dir, name, content);
    }

    private static MispSchema loadCsv(String csv) throws Exception {
        // Uses ',' as separator, '"' as parenthesis and '#' as comment, the conventions of the
        // road.csv resource.
        return new MispSchemaCsv().loadSchemaFromCsv(new ByteArrayInputStream(csv.getBytes("UTF-8")), "UTF-8", ',', '"', '#');
    }

    private static String road() throws Exception {
        return CommandRunner.read(MispSchemaConversionTest.class.getResourceAsStream("/tellevia/road.csv"));
    }

    /**
     * Writes road.xsd into the test directory so a csvcfg in the same directory can name it with
     * schema='road.xsd'.
     */
    private File roadXsd() throws Exception {
        ByteArrayOutputStream xsd = new ByteArrayOutputStream();
        assertTrue(new MispSchemaXml().saveSchemaToXml(loadCsv(road()), xsd, "UTF-8"));
        return write("road.xsd", xsd.toString("UTF-8"));
    }

    public void testRejections() throws Exception {
        MispSchemaCsv csv = new MispSchemaCsv();
        assertNull(csv.loadSchemaFromCsv(new ByteArrayInputStream("id,x\nelement,a,string\n".getBytes()), "UTF-8", ',', '"', '#'));
        assertEquals("line 2: unexpected record \"element\"", csv.getLastError());
        // Each replace only takes effect if road.csv contains that exact text; each expected
        // validate(true) result is one message followed by "\n".
        assertEquals(MispSchemaMessages.getString("MispSchema.18") + "\n",
                     loadCsv(road().replace("feature,Road,RoadType", "feature,Road,string")).validate(true));
        assertEquals(MispSchemaMessages.getString("MispSchema.15") + "\n",
                     loadCsv(road().replace("element,size,SizeType", "element,size,NoType")).validate(true));
        assertEquals(MispSchema.chkXsQName("gml:1Bad"),
                     loadCsv(road().replace("RoadType,gml:AbstractFeatureType", "RoadType,gml:1Bad")).validate(true));
        // A root element besides the Feature is checked against the other root elements.
        assertEquals("", loadCsv(road() + "rootElement,Extra,SizeType\n").validate(true));
        // A second root element that reuses the feature's name Road gives MispSchema.12.
        assertEquals(MispSchemaMessages.getString("MispSchema.12") + "\n",
                     loadCsv(road() + "rootElement,Road,SizeType\n").validate(true));
        MispSchemaXml xml = new MispSchemaXml();
        assertNull(xml.loadSchemaFromXml(write("x.xml", "<list/>").getPath()));
        assertTrue(xml.getLastError(), xml.getLastError().endsWith("is not an XML Schema"));
    }

    /**
     * Runs one XslTransformer through message.send() with indentation off, so each result is a
     * single string that can be searched with contains.
     */
    private String transform(File xslt, String input) throws Exception {
        StandardMessage message = new StandardMessage();
        StandardPayload payload = new StandardPayload();
        payload.attach(write("in.xml", input));
        message.setPayload(payload);
        message.getProperties().setProperty("xslttransformer.xslt.file", xslt.getPath());
        message.getProperties().setProperty("xslttransformer.indent", "no");
        message.setProcessorList(new ArrayList());
        message.getProcessorList().add(new XslTransformer());
        message.send();
        return CommandRunner.read(message.getPayload().getInputStream());
    }

    public void testCsvcfgXslts() throws Exception {
        roadXsd();
        // width comes before name here, unlike their order in the type, so the header and the pos
        // values follow the csvcfg rather than the schema.
        File cfg = write("road.csvcfg", "<cx:csvcfg xmlns:cx='" + Const.NS_CX_URI + "' schema='road.xsd'>"
            + "<cx:column name='width' xpath='size/width'/><cx:column name='name' xpath='name'/>"
            + "<cx:column name='alias1' xpath='alias[1]'/><cx:column name='alias2' xpath='alias[2]'/></cx:csvcfg>");
        MispSchemaCxXml cxXml = new MispSchemaCxXml();
        MispSchemaCx cx = cxXml.loadSchemaCxFromXml(cfg.getPath());
        assertEquals("#width,name,alias1,alias2", cx.getCsvHeader());

        File csv2xml = new File(dir, "csv2xml.xslt");
        cxXml.createXsltCsv2Xml(cx, csv2xml.getPath(), "UTF-8", "UTF-8");
        String rows = "<csvx:data xmlns:csvx='" + Const.NS_CSVX_URI + "'><csvx:row count='1'>"
            + "<csvx:column pos='1'>3.5</csvx:column><csvx:column pos='2'>Main</csvx:column>"
            + "<csvx:column pos='3'>M1</csvx:column><csvx:column pos='4'></csvx:column></csvx:row></csvx:data>";
        // Even so, name precedes size in the result, because writeContent follows the schema's
        // element order; the empty fourth column yields <alias/>.
        String insert = transform(csv2xml, rows);
        assertTrue(insert, insert.contains("<misp:Insert><Road xmlns=\"http://example.org/road\"><name>Main</name><size><width>3.5</width></size>"
            + "<alias>M1</alias><alias/></Road></misp:Insert>"));

        File delNull = new File(dir, "delnull.xslt");
        cxXml.createXsltDeleteNullTag(cx, delNull.getPath(), "UTF-8", "UTF-8");
        // The delete-null stylesheet removes that empty <alias/>.
        assertTrue(transform(delNull, insert).contains("<alias>M1</alias></Road>"));

        File xml2csv = new File(dir, "xml2csv.xslt");
        cxXml.createXml2CsvXslt(cx, xml2csv.getPath(), "UTF-8", "UTF-8");
        // Both alias values come back by index, each in the column its csvcfg position gives.
        String csvx = transform(xml2csv, "<misp:GetFeatureResponse xmlns:misp='http://www.infosharp.org/misp' "
            + "xmlns:gml='http://www.opengis.net/gml'><misp:FeatureCollection><gml:featureMember>"
            + "<Road xmlns='http://example.org/road'><name>Main</name><size><width>3.5</width></size>"
            + "<alias>M1</alias><alias>M2</alias></Road></gml:featureMember></misp:FeatureCollection></misp:GetFeatureResponse>");
        assertTrue(csvx, csvx.contains(" count=\"1\"><csvx:column pos=\"1\" name=\"width\">3.5</csvx:column>"
            + "<csvx:column pos=\"2\" name=\"name\">Main</csvx:column><csvx:column pos=\"3\" name=\"alias1\">M1</csvx:column>"
            + "<csvx:column pos=\"4\" name=\"alias2\">M2</csvx:column></csvx:row>"));

        // An indexed xpath on name makes loading fail, with the message ending in the
        // MispSchemaCx.14 text.
        write("bad.csvcfg", "<cx:csvcfg xmlns:cx='" + Const.NS_CX_URI + "' schema='road.xsd'><cx:column name='n' xpath='name[2]'/></cx:csvcfg>");
        try {
            cxXml.loadSchemaCxFromXml(new File(dir, "bad.csvcfg").getPath());
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(MispSchemaMessages.getString("MispSchemaCx.14")));
        }
    }
}
