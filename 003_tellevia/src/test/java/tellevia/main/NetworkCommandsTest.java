/*
 * Integration tests for the client commands, run against one LocalDatabase daemon on port 5050.
 * The first setUp starts the daemon and stores it in static fields, so all tests share it, and a
 * shutdown hook drops the database when the JVM exits. Each test runs commands in a child JVM
 * through CommandRunner and checks their output, exit status or the files they move. Tests that
 * need data call registered(), which builds the road schema in a fresh namespace, registers it
 * over the socket and inserts two roads, so every namespace starts with a count of 2. Each test
 * gets its own temporary directory for requests, configs and data files.
 */
package tellevia.main;

import tellevia.LocalDatabase;
import tellevia.bus.processor.csv.MispSchemaCsv;
import tellevia.bus.processor.csv.MispSchemaXml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import junit.framework.TestCase;

/**
 * The commands that talk to the server, run through Start against a daemon on port 5050 (the
 * port the commands use) serving a database of its own. Each test that changes data works on a
 * feature type of its own namespace.
 */
public class NetworkCommandsTest extends TestCase {
    /**
     * Static because JUnit 3 makes a new instance for each test method; null means the daemon has
     * not been started yet.
     */
    private static LocalDatabase db;
    private static int serial;

    private File dir;

    protected void setUp() throws Exception {
        if (db == null) {
            db = new LocalDatabase();
            db.startDaemon(5050);
            // The database is dropped at JVM exit rather than in tearDown because every later test
            // reuses the same daemon.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        db.drop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // A new directory for each test, so the files one test writes never collide with
        // another's.
        dir = CommandRunner.tempDir();
    }

    private String write(String name, String content) throws Exception {
        return CommandRunner.write(dir, name, content).getPath();
    }

    /** The road schema of the test resources, in a namespace of its own. */
    private static String schema(String ns) throws Exception {
        // Replaces the resource's namespace and the "id,road" entry with ns, then converts the CSV
        // to an XSD through MispSchemaCsv and MispSchemaXml, all in UTF-8.
        byte[] csv = CommandRunner.read(NetworkCommandsTest.class.getResourceAsStream("/tellevia/road.csv"))
            .replace("http://example.org/road", ns).replace("id,road", "id," + ns).getBytes("UTF-8");
        ByteArrayOutputStream xsd = new ByteArrayOutputStream();
        new MispSchemaXml().saveSchemaToXml(
            new MispSchemaCsv().loadSchemaFromCsv(new ByteArrayInputStream(csv), "UTF-8", ',', '"', '#'), xsd, "UTF-8");
        return xsd.toString("UTF-8");
    }

    /**
     * Callers replace the literal NS with the real namespace; name is put in unescaped, so callers
     * pass text that is already escaped XML.
     */
    private static String road(String name, int lanes) {
        return "<Road xmlns='NS' xmlns:gml='http://www.opengis.net/gml'><name>" + name + "</name><lanes>" + lanes
            + "</lanes><opened>2008-04-01T12:30:00Z</opened><size><width>3</width><length>50</length></size>"
            + "<geometry><gml:Point><gml:coordinates>1,2</gml:coordinates></gml:Point></geometry><alias>A1</alias></Road>";
    }

    /** A new feature type with two features, registered through the socket; returns its namespace. */
    private static String registered() throws Exception {
        String ns = "http://example.org/road" + (++serial);
        LocalDatabase.send(5050, "<misp:RegisterFeatureType xmlns:misp='http://www.infosharp.org/misp'>"
            + schema(ns).replaceFirst("<\\?xml[^>]*>", "") + "</misp:RegisterFeatureType>");
        // Inserts Main Street with 4 lanes and Side Lane with 1; later filters and counts rely on
        // these two rows.
        insert(road("Main Street", 4).replace("NS", ns) + road("Side Lane", 1).replace("NS", ns));
        return ns;
    }

    private static void insert(String features) throws Exception {
        LocalDatabase.send(5050, "<misp:Transaction xmlns:misp='http://www.infosharp.org/misp'><misp:Insert>"
            + features + "</misp:Insert></misp:Transaction>");
    }

    private static String count(String ns) throws Exception {
        // Passes the type name and the namespace as separate arguments; the trimmed output is the
        // feature count as text.
        return CommandRunner.run("countfeaturetype", "", "-host", "localhost", "Road", ns).out.trim();
    }

    public void testRegisterFeatureType() throws Exception {
        CommandRunner r = CommandRunner.run("registerfeaturetype", "", "-host", "localhost",
                                            "-in", write("road.xsd", schema("http://example.org/register")));
        assertEquals(r.err, 0, r.status);
        assertTrue(r.out, r.out.contains("<Status>SUCCESS</Status>"));
        r = CommandRunner.run("registerfeaturetype", "", "-host", "localhost",
                              "-in", write("broken.xsd", schema("http://example.org/broken").replace("xsd:integer", "xsd:nosuch")));
        assertTrue(r.out, r.out.contains("<Status>FAILURE</Status>"));
    }

    public void testDescribeFeatureType() throws Exception {
        String ns = registered();
        CommandRunner r = CommandRunner.run("describefeaturetype", "", "-host", "localhost", "Road", ns);
        assertTrue(r.out, r.out.contains("<xsd:complexType name=\"SizeType\">"));
        // With -xpath and a {namespace}name argument, the output lists each leaf path with its
        // type, e.g. Road/size/width:xsd:double.
        r = CommandRunner.run("describefeaturetype", "", "-host", "localhost", "-xpath", "{" + ns + "}Road");
        assertTrue(r.out, r.out.contains("Road/size/width:xsd:double"));
    }

    public void testShowFeatureTypes() throws Exception {
        String ns = registered();
        assertTrue(CommandRunner.run("showfeaturetypes", "", "-host", "localhost").out.contains("{" + ns + "}Road\n"));
    }

    public void testXmlInsertOnceAndInLoop() throws Exception {
        String ns = registered();
        CommandRunner r = CommandRunner.run("xmlinsert", "", "-host", "localhost", "-onlybody",
                                            "-in", write("f.xml", road("Ring", 6).replace("NS", ns)));
        assertTrue(r.out, r.out.contains("<Status>SUCCESS</Status>"));
        // Two roads from registered() plus Ring make 3.
        assertEquals("3", count(ns));

        new File(dir, "data").mkdirs();
        write("data/g.xml", road("Loop", 2).replace("NS", ns));
        write("data/bad.xml", "<bad");
        // Runs for about 4 seconds at a 1-second interval: g.xml moves to trash with its reply in
        // trash/result, bad.xml moves to trash/error, and only g adds a row, so the count is 4.
        CommandRunner.run(4, "xmlinsert", "", "-host", "localhost", "-loop", "-interval", "1",
                          "-inDir", new File(dir, "data").getPath(), "-trash", new File(dir, "trash").getPath());
        assertTrue(new File(dir, "trash/g.xml").exists());
        assertTrue(new File(dir, "trash/result/g.xml.result").exists());
        assertTrue(new File(dir, "trash/error/bad.xml").exists());
        assertEquals("4", count(ns));
    }

    /** A GetFeature request for the roads of four lanes. */
    private String getFeature(String ns) throws Exception {
        // Filtering on lanes = 4 selects only Main Street, because registered() gives Side Lane 1
        // lane.
        return write("get.xml", "<misp:GetFeature xmlns:misp='http://www.infosharp.org/misp' xmlns:r='" + ns + "'>"
            + "<misp:Query typeName='r:Road'><misp:Filter><misp:PropertyIsEqualTo><misp:PropertyName>r:lanes</misp:PropertyName>"
            + "<misp:Literal>4</misp:Literal></misp:PropertyIsEqualTo></misp:Filter></misp:Query></misp:GetFeature>");
    }

    public void testXmlGetFeature() throws Exception {
        String ns = registered();
        String request = getFeature(ns);
        CommandRunner r = CommandRunner.run("xmlgetfeature", "", "-host", "localhost", "-in", request);
        assertTrue(r.out, r.out.contains("<name>Main Street</name>") && !r.out.contains("Side Lane"));
        // -checkFeature fetches every feature of the type, and the geometry comes back as the WKT
        // text POINT(1 2).
        r = CommandRunner.run("xmlgetfeature", "", "-host", "localhost", "-checkFeature", "{" + ns + "}Road");
        assertTrue(r.out, r.out.contains("Side Lane") && r.out.contains("POINT(1 2)"));
        r = CommandRunner.run(3, "xmlgetfeature", "", "-host", "localhost", "-loop", "-interval", "1", "-checkFeature", "{" + ns + "}Road");
        // Each round of the loop prints a response, so splitting on its tag into more than two
        // parts means at least two rounds ran.
        assertTrue(r.out, r.out.split("<misp:GetFeatureResponse").length > 2);
    }

    private String csvcfg() throws Exception {
        // The config refers to the schema as road.xsd, so the schema.xsd the caller wrote first is
        // copied under that name.
        write("road.xsd", CommandRunner.read(new java.io.FileInputStream(new File(dir, "schema.xsd"))));
        // Maps each CSV column to an XPath under Road; alias1 takes only the first alias element.
        return write("road.csvcfg", "<cx:csvcfg xmlns:cx='http://staff.research.example/standard/2005/CsvXml' schema='road.xsd'>"
            + "<cx:column name='name' xpath='name'/><cx:column name='lanes' xpath='lanes'/><cx:column name='opened' xpath='opened'/>"
            + "<cx:column name='width' xpath='size/width'/><cx:column name='length' xpath='size/length'/>"
            + "<cx:column name='geometry' xpath='geometry'/><cx:column name='alias1' xpath='alias[1]'/></cx:csvcfg>");
    }

    public void testCsvInsertOnceAndInLoop() throws Exception {
        String ns = registered();
        write("schema.xsd", schema(ns));
        String cfg = csvcfg();
        // The first row has quoted fields that contain commas ("Ring, Outer" and ",R1"), and the
        // second row has an empty last field. Two rows plus the two registered ones give 4.
        String csv = write("roads.csv", "#name,lanes,opened,width,length,geometry,alias1\n"
            + "\"Ring, Outer\",6,2011-01-01T00:00:00Z,20,900,\"LINESTRING(0 0,5 5)\",\",R1\"\nShort,1,2011-01-01T00:00:00Z,1,2,POINT(3 4),\n");
        CommandRunner r = CommandRunner.run("csvinsert", "", "-host", "localhost", "-csvcfg", cfg, "-in", csv, "-onlybody");
        assertTrue(r.err, r.out.contains("<Status>SUCCESS</Status>"));
        assertEquals("4", count(ns));

        new File(dir, "data").mkdirs();
        // Moving the same file into data makes the loop insert its two rows again, so 4 + 2 = 6.
        new File(csv).renameTo(new File(dir, "data/roads.csv"));
        // -inPattern is a regular expression that selects file names ending in .csv.
        CommandRunner.run(4, "csvinsert", "", "-host", "localhost", "-csvcfg", cfg, "-loop", "-interval", "1",
                          "-inDir", new File(dir, "data").getPath(), "-inPattern", "\\.csv$", "-trash", new File(dir, "trash").getPath());
        assertTrue(new File(dir, "trash/roads.csv").exists());
        assertEquals("6", count(ns));
    }

    public void testCsvGetFeatureAndCsvGetFeature2() throws Exception {
        String ns = registered();
        write("schema.xsd", schema(ns));
        String cfg = csvcfg();
        // The name is sent as escaped XML, so the stored text is Hall "A" & <B>. In the expected
        // CSV it is wrapped in quotes, and its inner quotes are not doubled.
        insert(road("Hall \"A\" &amp; &lt;B&gt;", 2).replace("NS", ns));
        String rows = "Main Street,4,2008-04-01T12:30:00Z,3,50,POINT(1 2),A1\nSide Lane,1,2008-04-01T12:30:00Z,3,50,POINT(1 2),A1\n"
            + "\"Hall \"A\" & <B>\",2,2008-04-01T12:30:00Z,3,50,POINT(1 2),A1\n";
        String expected = "#name,lanes,opened,width,length,geometry,alias1\n" + rows;
        // The output starts with a header line: "#" followed by the configured column names, then
        // one row per feature.
        CommandRunner r = CommandRunner.run("csvgetfeature", "", "-host", "localhost", "-csvcfg", cfg, "-checkFeature", "{" + ns + "}Road");
        assertEquals(r.err, expected, r.out);
        String out = new File(dir, "out.csv").getPath();
        // csvgetfeature2 takes the type name and the namespace as separate arguments and writes to
        // the -out file; its content must match csvgetfeature's output.
        CommandRunner.run("csvgetfeature2", "", "-host", "localhost", "-csvcfg", cfg, "-out", out, "Road", ns);
        assertEquals(expected, CommandRunner.read(new java.io.FileInputStream(out)));
        // What csvgetfeature writes, csvinsert reads back unchanged.
        CommandRunner.run("csvinsert", "", "-host", "localhost", "-csvcfg", cfg, "-in", out);
        r = CommandRunner.run("csvgetfeature", "", "-host", "localhost", "-csvcfg", cfg, "-checkFeature", "{" + ns + "}Road");
        // Re-inserting the three rows doubles the data, so the rows appear twice after the header.
        assertEquals(r.err, expected + rows, r.out);
        // In loop mode a request read from standard input is sent in every round.
        r = CommandRunner.run(3, "csvgetfeature", CommandRunner.read(new java.io.FileInputStream(getFeature(ns))),
                              "-host", "localhost", "-csvcfg", cfg, "-loop", "-interval", "1");
        // Each round writes its own #name header, so more than two parts means at least two rounds
        // ran.
        assertTrue(r.out, r.out.split("#name").length > 2);
    }

    public void testCountFeatureType() throws Exception {
        String ns = registered();
        assertEquals("2", count(ns));
        assertEquals("2", CommandRunner.run("countfeaturetype", "", "-host", "localhost", "{" + ns + "}Road").out.trim());
    }

    public void testTelleviaClient() throws Exception {
        String ns = registered();
        String request = write("cap.xml", "<misp:GetCapabilities xmlns:misp='http://www.infosharp.org/misp'/>");
        CommandRunner r = CommandRunner.run("telleviaclient", "", "-host", "localhost", "-in", request);
        assertTrue(r.out, r.out.startsWith("<SOAP-ENV:Envelope") && r.out.contains("<Namespace>" + ns + "</Namespace>"));
        r = CommandRunner.run("telleviaclient", "", "-host", "localhost", "-in", request, "-onlybody");
        assertTrue(r.out, r.out.contains("<GetCapabilitiesResponse") && !r.out.contains("<SOAP-ENV:Body"));
        r = CommandRunner.run("telleviaclient", "", "-host", "localhost", "-in", request, "-notaddheader");
        assertTrue(r.out, r.out.startsWith("<GetCapabilitiesResponse"));
    }

    private CommandRunner maintain(String... args) throws Exception {
        // Five fixed arguments come first: -user root, -db with the daemon's database name, and
        // -action, whose value is the caller's first argument. This command takes no -host.
        String[] all = new String[args.length + 5];
        all[0] = "-user";
        all[1] = "root";
        all[2] = "-db";
        all[3] = db.name;
        all[4] = "-action";
        System.arraycopy(args, 0, all, 5, args.length);
        return CommandRunner.run("maintainfeaturetype", "", all);
    }

    public void testMaintainFeatureType() throws Exception {
        String ns = registered();
        assertTrue(maintain("listall").out.contains("{" + ns + "}Road"));
        assertTrue(maintain("describe", "Road", ns).out.contains("targetNamespace=\"" + ns + "\""));
        // The countdata output ends with the count line, 2.
        assertTrue(maintain("countdata", "{" + ns + "}Road").out.endsWith("2\n"));
        assertEquals(0, maintain("cleardata", "Road", ns).status);
        assertEquals("0", count(ns));
        assertEquals(0, maintain("delete", "Road", ns).status);
        assertFalse(maintain("listall").out.contains("{" + ns + "}Road"));
        // Registers another type so that deleteall has something to remove; listall then prints
        // nothing at all.
        registered();
        assertEquals(0, maintain("deleteall").status);
        assertEquals("", maintain("listall").out);
    }

    public void testMissingHostAndFaultReply() throws Exception {
        // Without -host the command exits with status 1 and prints its usage on standard output.
        CommandRunner r = CommandRunner.run("showfeaturetypes", "");
        assertEquals(1, r.status);
        assertTrue(r.out, r.out.startsWith("usage: showfeaturetypes -host HOST"));
        // A request for a type that does not exist also ends with status 1.
        r = CommandRunner.run("xmlgetfeature", "", "-host", "localhost", "-checkFeature", "{urn:none}Nothing");
        assertEquals(1, r.status);
    }
}
