/*
 * Exercises the daemon end to end. Each test gets a new database and a daemon on a free port from
 * setUp, sends requests as text through LocalDatabase.send, and checks the replies by substring or
 * by counting occurrences. The helpers bind the misp and r prefixes through MISP, so every
 * typeName and PropertyName written as r: refers to the road schema. Most tests first register
 * road.xsd and then insert roads.xml, which adds two features per insert as the counts show.
 * tearDown drops the database; the daemon thread is left running.
 */
package tellevia.server;

import tellevia.LocalDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import junit.framework.TestCase;

/**
 * The requests the client tools send, through a daemon's socket.
 */
public class TelleviaDaemonTest extends TestCase {
    /**
     * Declared on each request root so that r:Road and r:code resolve.
     */
    private static final String MISP = "xmlns:misp='http://www.infosharp.org/misp' xmlns:r='http://example.org/road'";

    private LocalDatabase db;
    private int port;

    protected void setUp() throws Exception {
        db = new LocalDatabase();
        port = db.startDaemon(0);
    }

    protected void tearDown() throws Exception {
        db.drop();
    }

    private String send(String request) throws Exception {
        return LocalDatabase.send(port, request);
    }

    private static String soap(String request) {
        // Used to send an enveloped request; the reply then starts with an envelope too.
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Body>"
            + request + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private String register() throws Exception {
        return send("<misp:RegisterFeatureType " + MISP + ">" + LocalDatabase.resource("road.xsd") + "</misp:RegisterFeatureType>");
    }

    private static String getFeature(String filter) {
        return "<misp:GetFeature " + MISP + "><misp:Query typeName='r:Road'><misp:Filter>"
            + filter + "</misp:Filter></misp:Query></misp:GetFeature>";
    }

    private static String delete(String mode) {
        // Deletes the Road features whose code equals SL, in the given mode.
        return "<misp:Transaction " + MISP + "><misp:Delete typeName='r:Road' mode='" + mode + "'><misp:Filter>"
            + "<misp:PropertyIsEqualTo><misp:PropertyName>r:code</misp:PropertyName><misp:Literal>SL</misp:Literal>"
            + "</misp:PropertyIsEqualTo></misp:Filter></misp:Delete></misp:Transaction>";
    }

    private static int count(String reply, String part) {
        // Limit -1 keeps trailing empty parts, so a match at the very end is counted: splitting
        // a<x>b<x> at <x> gives three parts, so 2. The part is a regular expression.
        return reply.split(part, -1).length - 1;
    }

    public void testHelpAndBadOption() throws Exception {
        // Starts the daemon's main in a separate JVM with --port and no value after it.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                       System.getProperty("java.class.path"), TelleviaDaemon.class.getName(), "--port")
            .start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        InputStream in = p.getErrorStream();
        int c;
        // Reads stderr to its end before waitFor, so a full pipe cannot block the child process.
        while ((c = in.read()) != -1) {
            err.write(c);
        }
        assertEquals(1, p.waitFor());
        assertTrue(err.toString(), err.toString().startsWith("Usage: TelleviaDaemon"));
    }

    public void testRegisterFeatureType() throws Exception {
        assertTrue(register().contains("<Status>SUCCESS</Status>"));
        // Replacing xsd:integer with an unknown type must give FAILURE naming that type.
        String broken = send("<misp:RegisterFeatureType " + MISP + ">"
            + LocalDatabase.resource("road.xsd").replace("xsd:integer", "xsd:nosuch") + "</misp:RegisterFeatureType>");
        assertTrue(broken, broken.contains("<Status>FAILURE</Status>"));
        assertTrue(broken, broken.contains("type \"nosuch\""));
    }

    public void testDescribeFeatureTypeAndGetCapabilities() throws Exception {
        register();
        String schema = send("<misp:DescribeFeatureType " + MISP + "><misp:TypeName>r:Road</misp:TypeName></misp:DescribeFeatureType>");
        assertTrue(schema, schema.startsWith("<misp:DescribeFeatureTypeResponse"));
        assertTrue(schema, schema.contains("<xsd:complexType name=\"RoadType\">"));
        // A second schema with the same element name in another namespace and another misp:id
        // value.
        send("<misp:RegisterFeatureType " + MISP + ">"
            + LocalDatabase.resource("road.xsd").replace("http://example.org/road", "urn:street")
            .replace("misp:id=\"road\"", "misp:id=\"street\"") + "</misp:RegisterFeatureType>");
        String two = send("<misp:DescribeFeatureType " + MISP + " xmlns:s='urn:street'><misp:TypeName>r:Road</misp:TypeName>"
            + "<misp:TypeName>s:Road</misp:TypeName></misp:DescribeFeatureType>");
        // One definition block per TypeName asked for.
        assertEquals(two, 2, count(two, "definition =========="));
        // The header naming the type and its namespace comes before that schema's text.
        assertTrue(two, two.indexOf("Road in namespace urn:street") < two.indexOf("targetNamespace=\"urn:street\""));
        String capabilities = send("<misp:GetCapabilities version='1.0.0' service='WFS' " + MISP + "/>");
        // Whitespace between tags is removed because the response is indented.
        assertTrue(capabilities, capabilities.replaceAll(">\\s+<", "><").contains(
            "<FeatureType><Namespace>http://example.org/road</Namespace><Name>Road</Name></FeatureType>"));
    }

    public void testInsertBareAndInSoapEnvelope() throws Exception {
        register();
        String bare = send(LocalDatabase.resource("roads.xml"));
        assertTrue(bare, bare.startsWith("<TransactionResponse") && bare.contains("<Status>SUCCESS</Status>"));
        String enveloped = send(soap(LocalDatabase.resource("roads.xml")));
        assertTrue(enveloped, enveloped.startsWith("<SOAP-ENV:Envelope"));
        assertTrue(enveloped, enveloped.contains("<Status>SUCCESS</Status>"));
        // Two inserts of roads.xml, bare and enveloped, give four features.
        assertEquals(4, count(send(getFeature("<misp:True/>")), "<gml:featureMember>"));
    }

    public void testGetFeature() throws Exception {
        register();
        send(LocalDatabase.resource("roads.xml"));
        String all = send(getFeature("<misp:True/>"));
        assertTrue(all, all.startsWith("<misp:GetFeatureResponse"));
        assertEquals(2, count(all, "<gml:featureMember>"));
        String one = send(getFeature("<misp:PropertyIsEqualTo><misp:PropertyName>r:lanes</misp:PropertyName>"
                                     + "<misp:Literal>4</misp:Literal></misp:PropertyIsEqualTo>"));
        // Only the feature with lanes equal to 4 matches.
        assertEquals(1, count(one, "<gml:featureMember>"));
        assertTrue(one, one.contains("<name>Main Street</name>"));
        String unknown = send(getFeature("<misp:PropertyIsEqualTo><misp:PropertyName>r:nosuch</misp:PropertyName>"
                                         + "<misp:Literal>4</misp:Literal></misp:PropertyIsEqualTo>"));
        // An unknown property comes back as a fault; the fault prefix in the reply is SOAP_ENV,
        // with an underscore.
        assertTrue(unknown, unknown.contains("<SOAP_ENV:faultstring>property \"r:nosuch\" not found</SOAP_ENV:faultstring>"));
    }

    public void testDeletePreserveRestoreOverride() throws Exception {
        register();
        send(LocalDatabase.resource("roads.xml"));
        assertTrue(send(delete("preserve")).contains("<Status>SUCCESS</Status>"));
        // A preserve delete removes the SL road from the result, leaving 1 of 2.
        assertEquals(1, count(send(getFeature("<misp:True/>")), "<gml:featureMember>"));
        send(delete("restore"));
        // A restore delete brings it back.
        assertEquals(2, count(send(getFeature("<misp:True/>")), "<gml:featureMember>"));
        send(delete("override"));
        send(delete("restore"));
        // After an override delete, restore no longer brings it back.
        assertEquals(1, count(send(getFeature("<misp:True/>")), "<gml:featureMember>"));
    }

    public void testErrorsAreSoapFaults() throws Exception {
        register();
        assertTrue(send("<misp:Foo " + MISP + "/>").contains("<SOAP_ENV:faultstring>unknown tag {http://www.infosharp.org/misp}Foo."));
        // Tags ending in r:Road> become r:Street>, an element no registered schema declares.
        String unregistered = send(LocalDatabase.resource("roads.xml").replace("r:Road>", "r:Street>"));
        assertTrue(unregistered, unregistered.contains("element Street in namespace http://example.org/road not registerd"));
        // The expected text is matched as the handler spells it.
        assertTrue(send(delete("bogus")).contains("mode attribute of Delele must be one of"));
    }
}
