package xmlCsv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import tellevia.xml.QName;

/**
 * Writes a CSV table as feature elements. The table's first row holds the feature element's name
 * alone, the second row the names of its property elements, and every further row one feature.
 */
public class TableToXmlConverter {

    public static class FormatException extends Exception {
        private static final long serialVersionUID = 0;

        public FormatException(String message) {
            super(message);
        }
    }

    private TableToXmlConverter() {
    }

    /**
     * Checks the whole table before anything is written, then writes header, the features in
     * namespace (indented by indent levels of two spaces) and footer, in UTF-8. out is flushed,
     * not closed.
     */
    public static void convert(List<List<String>> table, String namespace, OutputStream out, int indent,
                               String header, String footer)
        throws FormatException, IOException {
        if (table.size() < 2) {
            throw new FormatException("missing header: the first row names the feature element, "
                                      + "the second its properties");
        }
        if (table.get(0).size() != 1) {
            throw new FormatException("row 1 must hold the feature element's name alone");
        }
        String feature = table.get(0).get(0);
        List<String> properties = table.get(1);
        checkName(feature, 1);
        for (String p : properties) {
            checkName(p, 2);
        }
        for (int i = 2; i < table.size(); i++) {
            if (table.get(i).size() != properties.size()) {
                throw new FormatException("row " + (i + 1) + " has " + table.get(i).size()
                                          + " cells, the header has " + properties.size());
            }
        }

        String pad = "";
        for (int i = 0; i < indent; i++) {
            pad += "  ";
        }
        Writer w = new OutputStreamWriter(out, "UTF-8");
        w.write(header);
        for (int i = 2; i < table.size(); i++) {
            w.write(pad + "<" + feature + " xmlns=\"" + escape(namespace) + "\">\n");
            for (int j = 0; j < properties.size(); j++) {
                w.write(pad + "  <" + properties.get(j) + ">" + escape(table.get(i).get(j))
                        + "</" + properties.get(j) + ">\n");
            }
            w.write(pad + "</" + feature + ">\n");
        }
        w.write(footer);
        w.flush();
    }

    private static void checkName(String name, int row) throws FormatException {
        QName q = new QName(name);
        if (!q.isValid() || q.getPrefix() != null) {
            throw new FormatException("row " + row + ": \"" + name + "\" is not an XML element name");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
