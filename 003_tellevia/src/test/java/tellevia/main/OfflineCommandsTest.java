/*
 * Runs the commands that need no server, each in a child JVM through CommandRunner, with its files
 * in a fresh temporary directory for each test. The cases cover an XSLT with text output and
 * CSV-to-schema conversion, with and without the register wrapper. They also cover rejection of an
 * invalid element name, and a round trip from CSV to XSD and back that must reproduce the schema
 * text exactly.
 */
package tellevia.main;

import java.io.File;

import junit.framework.TestCase;

/**
 * XslTrans, Csv2Schema and Xsd2Dfs, run through Start with their etc/ settings.
 */
public class OfflineCommandsTest extends TestCase {
    private File dir;

    protected void setUp() throws Exception {
        dir = CommandRunner.tempDir();
    }

    private String write(String name, String content) throws Exception {
        return CommandRunner.write(dir, name, content).getPath();
    }

    private static String road() throws Exception {
        return CommandRunner.read(OfflineCommandsTest.class.getResourceAsStream("/tellevia/road.csv"));
    }

    public void testXslTransWritesTextOutputPlain() throws Exception {
        // With the text output method the &amp; in the input comes out as a plain &, so the
        // expected output is A&B;C; with no escaping.
        String xslt = write("text.xslt", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='text'/><xsl:template match='/'><xsl:for-each select='//item'>"
            + "<xsl:value-of select='.'/>;</xsl:for-each></xsl:template></xsl:stylesheet>");
        String in = write("items.xml", "<list><item>A&amp;B</item><item>C</item></list>");
        CommandRunner r = CommandRunner.run("xsltrans", "", "-xslt", xslt, "-in", in);
        assertEquals(r.err, 0, r.status);
        assertEquals("A&B;C;", r.out);
        // Without -in the document is read from standard input.
        r = CommandRunner.run("xsltrans", "<list><item>x</item></list>", "-xslt", xslt);
        assertEquals("x;", r.out);
        // Without -xslt the command exits with status 1 and prints its usage on standard output.
        r = CommandRunner.run("xsltrans", "", "-in", in);
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.startsWith("usage: xsltrans -xslt FILE"));
    }

    public void testCsv2SchemaWritesSchemaAndRegisterRequest() throws Exception {
        String csv = write("road.csv", road());
        CommandRunner r = CommandRunner.run("csv2schema", "", "-in", csv);
        assertEquals(r.err, 0, r.status);
        assertTrue(r.out, r.out.contains("targetNamespace=\"http://example.org/road\" misp:id=\"road\">"));
        assertTrue(r.out, r.out.contains("<xsd:element name=\"alias\" type=\"xsd:string\" minOccurs=\"0\" maxOccurs=\"3\"/>"));
        r = CommandRunner.run("csv2schema", "", "-in", csv, "-register");
        assertTrue(r.out, r.out.contains("<misp:RegisterFeatureType xmlns:misp=\"http://www.infosharp.org/misp\">"));
        assertTrue(r.out, r.out.contains("<xsd:complexType name=\"SizeType\">"));
    }

    public void testCsv2SchemaRejectsAnInvalidName() throws Exception {
        // Renaming the element to 1lanes makes the name start with a digit, which an NCName does
        // not allow, so the command exits with 1 and reports the error on standard error.
        CommandRunner r = CommandRunner.run("csv2schema", "", "-in", write("bad.csv", road().replace("element,lanes", "element,1lanes")));
        assertEquals(1, r.status);
        assertTrue(r.err, r.err.contains("A name (NCName) starts with a character that is not allowed there."));
    }

    public void testXsd2DfsReadsBackToTheSameSchema() throws Exception {
        String xsd = CommandRunner.run("csv2schema", "", "-in", write("road.csv", road())).out;
        String csv = new File(dir, "road2.csv").getPath();
        // xsd2dfs takes its input and output paths as positional arguments; converting its CSV
        // back must give exactly the same schema text.
        CommandRunner r = CommandRunner.run("xsd2dfs", "", write("road.xsd", xsd), csv);
        assertEquals(r.err, 0, r.status);
        assertEquals(xsd, CommandRunner.run("csv2schema", "", "-in", csv).out);
        // Given only one path, xsd2dfs exits with status 1.
        assertEquals(1, CommandRunner.run("xsd2dfs", "", csv).status);
    }
}
