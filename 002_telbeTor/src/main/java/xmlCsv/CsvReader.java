/*
 * Decodes the whole stream in the given encoding, then walks the text one character at a time with
 * a quoted flag, building cells and rows. Outside quotes a comma closes a cell, and CR, LF or CRLF
 * close a row. A last line without a line break is kept only if it holds something.
 */
package xmlCsv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a whole CSV table: cells separated by commas, a cell in double quotes may hold commas,
 * line breaks and doubled double quotes. Lines end with LF, CR or CRLF.
 */
public class CsvReader {

    public List<List<String>> read(InputStream in, String encoding, boolean debug) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // Loops while read returns more than 0; read returns -1 at the end of the stream and
        // returns 0 only for a zero-length buffer.
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        String text = buf.toString(encoding);

        List<List<String>> table = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c != '"') {
                    cell.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\r' || c == '\n') {
                // CRLF counts as one break, and CR or LF alone also end the row, so an empty line
                // gives a row with one empty cell.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(cell.toString());
                cell.setLength(0);
                table.add(row);
                row = new ArrayList<String>();
            } else {
                cell.append(c);
            }
        }
        // a last line without a line break
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            table.add(row);
        }
        if (debug) {
            System.err.println("CsvReader: " + table.size() + " rows read");
        }
        return table;
    }
}
