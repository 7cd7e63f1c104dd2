/*
 * Runs CsvToMispInsert and MispGetFeatureResponceToCsv as separate Java processes against a daemon
 * that LocalDatabase starts, on the port startDaemon returns, with a Shelter feature type of a
 * string name and an integer capacity registered. setUp also writes a config naming d:Shelter and
 * a GetFeature request with a True filter into a fresh temporary directory. csv() uses them to
 * read the stored Shelters back as CSV with LF line ends. The shared CSV has one cell with a comma
 * and one with doubled quotes, so a round trip checks quoting in both directions.
 */
package telbeTor;

import tellevia.LocalDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

/**
 * Both tools, run as programs against a daemon serving a database of their own.
 */
public class ToolsTest extends TestCase {
    private static final String DML = "xmlns:misp='http://www.infosharp.org/misp' xmlns:d='http://www.infosharp.org/schemas/dml'";
    /**
     * The layout TableToXmlConverter expects: element name, property names, then two features.
     */
    private static final String CSV = "Shelter\nname,capacity\n\"School, North\",120\n\"Hall \"\"A\"\"\",80\n";

    private LocalDatabase db;
    private int port;
    private File dir;

    protected void setUp() throws Exception {
        db = new LocalDatabase();
        port = db.startDaemon(0);
        LocalDatabase.send(port, "<misp:RegisterFeatureType " + DML + "><xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'"
            + " targetNamespace='http://www.infosharp.org/schemas/dml' misp:id='shelter'>"
            + "<xsd:element name='Shelter' type='d:ShelterType'/><xsd:complexType name='ShelterType'><xsd:sequence>"
            + "<xsd:element name='name' type='xsd:string'/><xsd:element name='capacity' type='xsd:integer'/>"
            + "</xsd:sequence></xsd:complexType></xsd:schema></misp:RegisterFeatureType>");
        dir = File.createTempFile("telbeTor", "");
        dir.delete();
        dir.mkdirs();
        write("shelter.cfg", "<config xmlns='http://www.kedm.bosai.go.jp/tools/XmlCsv/config' " + DML
              + "><feature>d:Shelter</feature></config>");
        write("get.xml", "<misp:GetFeature " + DML + "><misp:Query typeName='d:Shelter'><misp:Filter><misp:True/>"
              + "</misp:Filter></misp:Query></misp:GetFeature>");
    }

    protected void tearDown() throws Exception {
        // Drops the test's database; the temporary directory is left in place.
        db.drop();
    }

    private String write(String name, String content) throws Exception {
        File f = new File(dir, name);
        OutputStream out = new FileOutputStream(f);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f.getPath();
    }

    /** Runs a tool's main in its own JVM: exit status, standard output, standard error. */
    private String[] run(Class<?> tool, String stdin, String... args) throws Exception {
        // Four fixed slots for the java binary, -cp, the class path and the main class, followed
        // by the tool's own arguments.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = tool.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        ProcessBuilder pb = new ProcessBuilder(command);
        // Standard error goes to a file rather than a pipe, so only standard output has to be
        // drained while the child runs and a full error pipe cannot block it.
        pb.redirectError(new File(dir, "stderr"));
        Process p = pb.start();
        // Input is written and closed before any output is read, so a tool reading stdin sees end
        // of stream; an empty string gives empty input.
        p.getOutputStream().write(stdin.getBytes("UTF-8"));
        p.getOutputStream().close();
        // Output is read to its end before waitFor, so the child cannot stall on a full output
        // pipe.
        String out = read(p.getInputStream());
        int status = p.waitFor();
        // The error file is read only after the process has exited.
        return new String[] { String.valueOf(status), out, read(new java.io.FileInputStream(new File(dir, "stderr"))) };
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            buf.write(c);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    private String csv() throws Exception {
        return run(MispGetFeatureResponceToCsv.class, "", "--config", new File(dir, "shelter.cfg").getPath(),
                   "-p", String.valueOf(port), "--csv-newline-type", "LF", new File(dir, "get.xml").getPath())[1];
    }

    public void testCsvToMispInsertFromFileAndStdin() throws Exception {
        String[] r = run(CsvToMispInsert.class, "", "-h", "localhost", "-p", String.valueOf(port), write("s.csv", CSV));
        assertEquals(r[2], "0", r[0]);
        assertTrue(r[1], r[1].contains("<Status>SUCCESS</Status>"));
        // No host and no file: the CSV comes from standard input, and the insert still succeeds.
        r = run(CsvToMispInsert.class, CSV, "-p", String.valueOf(port));
        assertTrue(r[1], r[1].contains("<Status>SUCCESS</Status>"));
        // Two inserts of two features each give six lines: the name line, the header line and four
        // data rows.
        assertEquals(6, csv().split("\n").length);
    }

    public void testCsvToMispInsertStdoutHelpAndRaggedRow() throws Exception {
        // With --stdout the Transaction is printed; the comma cell appears unquoted and the
        // doubled quotes come out as &quot;.
        String[] r = run(CsvToMispInsert.class, CSV, "--stdout");
        assertTrue(r[1], r[1].startsWith("<misp:Transaction xmlns:misp=\"http://www.infosharp.org/misp\">\n  <misp:Insert>\n"
            + "    <Shelter xmlns=\"http://www.infosharp.org/schemas/dml\">\n      <name>School, North</name>\n"));
        assertTrue(r[1], r[1].contains("<name>Hall &quot;A&quot;</name>"));
        assertEquals("0", run(CsvToMispInsert.class, "", "--help")[0]);
        // The third row has one cell against two property names, so the tool exits with 1 and
        // prints the converter's message on standard error.
        r = run(CsvToMispInsert.class, "Shelter\nname,capacity\nx\n", "-p", String.valueOf(port));
        assertEquals("1", r[0]);
        assertEquals("error: row 3 has 1 cells, the header has 2\n", r[2]);
    }

    public void testMispGetFeatureResponceToCsv() throws Exception {
        run(CsvToMispInsert.class, CSV, "-p", String.valueOf(port));
        // After a single insert, the CSV read back equals the input, quoting included.
        assertEquals(CSV, csv());
        // Without --config the tool exits with 1.
        String[] r = run(MispGetFeatureResponceToCsv.class, "", "-p", String.valueOf(port), new File(dir, "get.xml").getPath());
        assertEquals("1", r[0]);
        assertEquals("config file not specified\n", r[2]);
    }
}
