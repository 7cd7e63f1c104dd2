/*
 * Tests BuiltinFilter in both directions by running it on one message. Each case writes an XML
 * string to a temporary file and attaches that file as the payload of a StandardMessage. It then
 * runs the filter in the given mode and reads the payload back as UTF-8 text. The cases check that
 * WKT text becomes GML, with the namespace declarations kept and a gml declaration on each
 * geometry. They also check that GML becomes WKT, and that a parse failure adds no entry to the
 * work directory.
 */
package tellevia.bus.processor.misp;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.main.CommandRunner;

import java.io.File;
import java.io.FileOutputStream;

import junit.framework.TestCase;

public class BuiltinFilterTest extends TestCase {

    private static String filter(int mode, String xml) throws Exception {
        // The work directory must exist because the malformed-input test lists its entries; mkdirs
        // leaves an existing directory as it is.
        new File("work").mkdirs();
        // createTempFile puts the input in the system temporary directory, not in work, so only
        // files the filter itself makes can change the count of entries in work.
        File in = File.createTempFile("builtin", ".xml");
        FileOutputStream out = new FileOutputStream(in);
        out.write(xml.getBytes("UTF-8"));
        out.close();
        StandardMessage message = new StandardMessage();
        StandardPayload payload = new StandardPayload();
        payload.attach(in);
        message.setPayload(payload);
        new BuiltinFilter(mode).process(message);
        // The result is whatever the message's payload streams after process returns, decoded as
        // UTF-8 by CommandRunner.read, which also closes the stream.
        return CommandRunner.read(message.getPayload().getInputStream());
    }

    public void testWktBecomesGmlWithNamespacesDeclared() throws Exception {
        String xml = filter(BuiltinFilter.MODE_CSV2XML, "<misp:Transaction xmlns:misp='http://www.infosharp.org/misp'"
            + " xmlns='urn:r'><misp:Insert><Road><at>POINT(1 2)</at>"
            + "<line>LINESTRING(0 0,3 4)</line></Road></misp:Insert></misp:Transaction>");
        assertTrue(xml, xml.contains("<misp:Transaction xmlns:misp=\"http://www.infosharp.org/misp\" xmlns=\"urn:r\""));
        assertTrue(xml, xml.contains("<Road><at><gml:Point xmlns:gml=\"http://www.opengis.net/gml\"><gml:coordinates>1,2</gml:coordinates>"));
        assertTrue(xml, xml.contains("<gml:LineString xmlns:gml=\"http://www.opengis.net/gml\"><gml:coordinates>0,0 3,4</gml:coordinates>"));
    }

    public void testGmlBecomesWkt() throws Exception {
        String xml = filter(BuiltinFilter.MODE_XML2CSV, "<Road xmlns='urn:r' xmlns:gml='http://www.opengis.net/gml'>"
            + "<at><gml:Point><gml:coordinates>1,2</gml:coordinates></gml:Point></at>"
            + "<area><gml:Polygon><gml:outerBoundaryIs><gml:LinearRing><gml:coordinates>0,0 4,0 4,4 0,0</gml:coordinates>"
            + "</gml:LinearRing></gml:outerBoundaryIs></gml:Polygon></area>"
            + "<line><gml:LineString><gml:coordinates>\n  0,0   5,5\n </gml:coordinates></gml:LineString></line></Road>");
        assertTrue(xml, xml.contains("<at>POINT(1 2)</at>"));
        assertTrue(xml, xml.contains("<area>POLYGON((0 0,4 0,4 4,0 0))</area>"));
        // Whitespace and newlines around and between coordinate pairs are dropped: "\n  0,0
        // 5,5\n " comes out as LINESTRING(0 0,5 5).
        assertTrue(xml, xml.contains("<line>LINESTRING(0 0,5 5)</line>"));
    }

    public void testMalformedInputLeavesNoWorkFile() throws Exception {
        // The count taken before the run must equal the count after the failure, so any work file
        // created while handling the input has to be removed when it fails.
        int before = new File("work").list().length;
        try {
            // A single unclosed element is not well-formed XML, so the filter must throw
            // BuiltinFilterException; reaching fail() means it did not.
            filter(BuiltinFilter.MODE_XML2CSV, "<Road>");
            fail();
        } catch (BuiltinFilterException e) {
        }
        assertEquals(before, new File("work").list().length);
    }
}
