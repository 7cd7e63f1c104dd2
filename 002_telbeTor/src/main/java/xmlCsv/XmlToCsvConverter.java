/*
 * Parses the reply into a DOM, turns a SOAP fault into an IOException that carries its
 * faultstring, and requires a GetFeatureResponse element. The first output row is the feature's
 * local name. For each featureMember, the child elements getChildElements returns for featureName
 * become data rows. The first such feature also fixes the header row of property local names, and
 * any later feature whose names differ stops the conversion with an IOException.
 */
package xmlCsv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLFormatConverter;

/**
 * Writes the features of a GetFeature reply as a CSV table in the layout TableToXmlConverter
 * reads: the feature element's name, the names of its properties (those of the first feature),
 * then one row a feature with the text of each property.
 */
public class XmlToCsvConverter {

    /**
     * Faults are looked up by this namespace, so the prefix the reply uses does not matter.
     */
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    public void convert(InputStream in, OutputStream out, UniversalName featureName, String encoding,
                        String newline, boolean debug)
        throws IOException, TransformerException {
        Document doc = XMLFormatConverter.streamToDOMDocument(in);
        NodeList faults = doc.getElementsByTagNameNS(SOAP_NAMESPACE, "Fault");
        // Only the first Fault is read, and a missing faultstring gives an empty message.
        if (faults.getLength() > 0) {
            NodeList message = ((Element)faults.item(0)).getElementsByTagNameNS(SOAP_NAMESPACE, "faultstring");
            throw new IOException("SOAP fault: "
                                  + (message.getLength() > 0 ? message.item(0).getTextContent() : ""));
        }
        NodeList responses = doc.getElementsByTagNameNS("http://www.infosharp.org/misp", "GetFeatureResponse");
        if (responses.getLength() == 0) {
            throw new IOException("not a GetFeature reply: " + doc.getDocumentElement().getTagName());
        }
        // Only members under the first GetFeatureResponse are read.
        NodeList members = ((Element)responses.item(0)).getElementsByTagNameNS("http://www.opengis.net/gml", "featureMember");

        Writer w = new OutputStreamWriter(out, encoding);
        // The name goes through cell, so a name that holds a comma or quote is quoted as well.
        w.write(cell(featureName.getLocalName()) + newline);
        List<String> header = null;
        for (int i = 0; i < members.getLength(); i++) {
            for (Element feature : ElementUtil.getChildElements((Element)members.item(i), featureName)) {
                List<String> names = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                // Properties are taken in document order, and getTextContent joins all text below
                // each one, so nested markup is reduced to its text.
                for (Element property : ElementUtil.getChildElements(feature)) {
                    names.add(property.getLocalName());
                    values.add(property.getTextContent());
                }
                // With no features no header row is written, and the output is just the name line.
                if (header == null) {
                    header = names;
                    writeRow(w, header, newline);
                } else if (!header.equals(names)) {
                    throw new IOException("feature " + (i + 1) + " has the properties " + names
                                          + ", the first one " + header);
                }
                writeRow(w, values, newline);
            }
        }
        w.flush();
        // The count is of featureMember elements, not of rows written.
        if (debug) {
            System.err.println("XmlToCsvConverter: " + members.getLength() + " features");
        }
    }

    /**
     * Cells are joined by commas with no trailing comma, then the given newline string is written.
     */
    private static void writeRow(Writer w, List<String> cells, String newline) throws IOException {
        for (int i = 0; i < cells.size(); i++) {
            w.write((i == 0 ? "" : ",") + cell(cells.get(i)));
        }
        w.write(newline);
    }

    /**
     * Quotes a cell only when it holds a comma, a quote, CR or LF, and doubles the inner quotes:
     * Hall "A" becomes "Hall ""A""", which CsvReader reads back as Hall "A".
     */
    private static String cell(String s) {
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\r') < 0 && s.indexOf('\n') < 0) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }
}
