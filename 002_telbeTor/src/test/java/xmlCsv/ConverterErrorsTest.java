/*
 * Checks that TableToXmlConverter rejects bad tables before writing a single byte, and that
 * XmlToCsvConverter turns a SOAP fault reply into an IOException that carries the faultstring.
 */
package xmlCsv;

import tellevia.xml.UniversalName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class ConverterErrorsTest extends TestCase {

    private static List<String> row(String... cells) {
        return Arrays.asList(cells);
    }

    public void testBadTablesWriteNothing() throws Exception {
        // One bad table per check: a single row, a first row of two cells, a property name
        // starting with a digit, and a data row shorter than the header.
        List<?>[][] tables = {
            { row("Shelter") },
            { row("Shelter", "x"), row("name") },
            { row("Shelter"), row("name", "1st"), row("a", "b") },
            { row("Shelter"), row("name", "capacity"), row("a", "1"), row("b") },
        };
        for (List<?>[] t : tables) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                @SuppressWarnings("unchecked")
                List<List<String>> table = (List<List<String>>)(List<?>)Arrays.asList(t);
                TableToXmlConverter.convert(table, "urn:x", out, 2, "<h>", "</h>");
                fail(Arrays.asList(t).toString());
            } catch (TableToXmlConverter.FormatException e) {
                // Empty output shows that every check runs before the header is written.
                assertEquals(0, out.size());
            }
        }
    }

    public void testFaultReplyIsAnError() throws Exception {
        // The envelope prefix is arbitrary, since the converter finds Fault by its namespace.
        String fault = "<SOAP_ENV:Envelope xmlns:SOAP_ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP_ENV:Body>"
            + "<SOAP_ENV:Fault><SOAP_ENV:faultcode>SOAP_ENV:Server</SOAP_ENV:faultcode>"
            + "<SOAP_ENV:faultstring>property \"d:x\" not found</SOAP_ENV:faultstring></SOAP_ENV:Fault></SOAP_ENV:Body></SOAP_ENV:Envelope>";
        try {
            new XmlToCsvConverter().convert(new ByteArrayInputStream(fault.getBytes("UTF-8")), new ByteArrayOutputStream(),
                                            new UniversalName("urn:x", "Shelter"), "UTF-8", "\n", false);
            fail();
        } catch (IOException e) {
            assertEquals("SOAP fault: property \"d:x\" not found", e.getMessage());
        }
    }
}
