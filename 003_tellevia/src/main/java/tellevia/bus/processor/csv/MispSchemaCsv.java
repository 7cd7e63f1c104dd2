/*
 * Converts a MispSchema to and from a CSV text of one record a line. Loading reads the lines,
 * splits each with split, which undoes the parenthesis quoting that writeLine applies, and
 * dispatches on the first cell to MispSchema's setters and add methods; element and attribute
 * records attach to the complexType read most recently, kept in a local variable for the whole
 * loop. Saving writes the records in a fixed order, each complexType directly followed by its
 * elements and attributes, which is the order loading needs. Neither method throws: a failure
 * gives null or false, with the reason left in lastError.
 */
package tellevia.bus.processor.csv;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import tellevia.bus.processor.csv.MispSchema.MispSchemaAttribute;
import tellevia.bus.processor.csv.MispSchema.MispSchemaComplexType;
import tellevia.bus.processor.csv.MispSchema.MispSchemaElement;
import tellevia.bus.processor.csv.MispSchema.MispSchemaImport;
import tellevia.bus.processor.csv.MispSchema.MispSchemaNamespace;

/**
 * MispSchemaとCSV形式のスキーマファイルの相互変換を行うクラス
 *
 * One record a line, its kind in the first cell:
 * <pre>
 * id,ID
 * targetNamespace,URI
 * annotation,TEXT
 * namespace,PREFIX,URI
 * import,URI,LOCATION
 * feature,NAME,TYPE              (the feature element)
 * rootElement,NAME,TYPE          (any other top-level element)
 * complexType,NAME,EXTENSION
 * element,NAME,TYPE,MINOCCURS,MAXOCCURS   (of the complexType above)
 * attribute,NAME,TYPE                     (of the complexType above)
 * </pre>
 * Lines starting with the comment character and blank lines are skipped. A cell holding the
 * separator, the parenthesis or starting with the comment character is put in parentheses,
 * with the parenthesis character doubled inside.
 */
public class MispSchemaCsv {

	/**
	 * Written only when a load or save fails and never cleared, so it means something only right
	 * after a null or false return.
	 */
	private String lastError = "";

	public String getLastError() {
		return lastError;
	}

	/**
	 * @return null on a malformed line (see getLastError)
	 */
	public MispSchema loadSchemaFromCsv(InputStream is, String encoding, char separator, char parenthesis, char comment) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
			MispSchema schema = new MispSchema();
			MispSchemaComplexType ct = null;
			// Counts every physical line, blank and comment lines included, so the number in an
			// error message matches the line in the file.
			int lineNumber = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				// Drops a byte-order mark at the start of a line; left in place it would become
				// part of the first cell, and "id" on the first line would not match any kind.
				if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
					line = line.substring(1);
				}
				// A comment is recognised only in the very first character; a comment character
				// after leading spaces starts a normal record. Whitespace-only lines are skipped.
				if (line.trim().length() == 0 || line.charAt(0) == comment) {
					continue;
				}
				List cells = split(line, separator, parenthesis);
				// A line whose first cell is empty, such as ",x", gets the kind "", which matches
				// no branch and ends loading with an error.
				String kind = cell(cells, 0, "");
				if (kind.equals("id")) {
					schema.setId(cell(cells, 1, ""));
				} else if (kind.equals("targetNamespace")) {
					schema.setTargetNamespace(cell(cells, 1, ""));
				} else if (kind.equals("annotation")) {
					schema.setAnnotation(cell(cells, 1, ""));
				} else if (kind.equals("namespace")) {
					MispSchemaNamespace ns = schema.addNamespace();
					ns.setPrefix(cell(cells, 1, ""));
					ns.setUri(cell(cells, 2, ""));
				} else if (kind.equals("import")) {
					MispSchemaImport im = schema.addImport();
					im.setUri(cell(cells, 1, ""));
					im.setLocation(cell(cells, 2, ""));
				} else if (kind.equals("feature") || kind.equals("rootElement")) {
					// A feature record fills the element getFeatureElement returns, while each
					// rootElement record adds a new root element.
					MispSchemaElement em = kind.equals("feature") ? schema.getFeatureElement() : schema.addRootElement();
					em.setName(cell(cells, 1, ""));
					em.setType(cell(cells, 2, ""));
				} else if (kind.equals("complexType")) {
					ct = schema.addComplexType();
					ct.setName(cell(cells, 1, ""));
					ct.setExtension(cell(cells, 2, ""));
				} else if ((kind.equals("element") || kind.equals("attribute")) && ct != null) {
					if (kind.equals("element")) {
						MispSchemaElement em = ct.addElement(-1);
						em.setName(cell(cells, 1, ""));
						em.setType(cell(cells, 2, ""));
						// Missing or empty MINOCCURS and MAXOCCURS cells become "1".
						// "element,a,string", for example, gives minOccurs 1 and maxOccurs 1.
						em.setMinOccurs(cell(cells, 3, "1"));
						em.setMaxOccurs(cell(cells, 4, "1"));
					} else {
						MispSchemaAttribute at = ct.addAttribute(-1);
						at.setName(cell(cells, 1, ""));
						at.setType(cell(cells, 2, ""));
					}
				} else {
					// Any unknown kind stops loading at once and the partly built schema is
					// discarded.
					lastError = "line " + lineNumber + ": unexpected record \"" + kind + "\"";
					return null;
				}
			}
			return schema;
		} catch (IOException e) {
			lastError = e.getMessage();
			return null;
		}
	}

	/**
	 * Returns the default both when the line is too short and when the cell is empty, so an empty
	 * cell can't carry an explicit empty value. For index 3 of ["element","a","string"] this gives
	 * the default.
	 */
	private static String cell(List cells, int index, String defaultValue) {
		return (index < cells.size() && ((String)cells.get(index)).length() > 0) ? (String)cells.get(index) : defaultValue;
	}

	/**
	 * A small state machine. The parenthesis opens quoting only at the start of a cell; inside
	 * quotes a doubled parenthesis yields one and a single one ends the quoting; outside quotes
	 * the separator ends the cell. With ',' and '"', a,"x,""y""",b gives a | x,"y" | b. A
	 * parenthesis in mid-cell stays literal, an unclosed quote runs to the end of the line, and a
	 * trailing separator adds an empty last cell.
	 */
	private static List split(String line, char separator, char parenthesis) {
		List cells = new ArrayList();
		StringBuffer cell = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c != parenthesis) {
					cell.append(c);
				} else if (i + 1 < line.length() && line.charAt(i + 1) == parenthesis) {
					cell.append(c);
					i++;
				} else {
					quoted = false;
				}
			} else if (c == parenthesis && cell.length() == 0) {
				quoted = true;
			} else if (c == separator) {
				cells.add(cell.toString());
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		cells.add(cell.toString());
		return cells;
	}

	public boolean saveSchemaToCsv(MispSchema schema, String path, String encoding, char separator, char parenthesis, char comment) {
		try {
			// The file is opened here and closed in the finally below, so a write error still
			// releases it before the IOException is turned into false.
			Writer w = new OutputStreamWriter(new FileOutputStream(path), encoding);
			try {
				writeLine(w, new String[] { "id", schema.getId() }, separator, parenthesis, comment);
				writeLine(w, new String[] { "targetNamespace", schema.getTargetNamespace() }, separator, parenthesis, comment);
				// An empty annotation writes no line, so loading the file back never calls
				// setAnnotation.
				if (schema.getAnnotation().length() > 0) {
					writeLine(w, new String[] { "annotation", schema.getAnnotation() }, separator, parenthesis, comment);
				}
				for (int i = 0; i < schema.getNamespaceSize(); i++) {
					MispSchemaNamespace ns = schema.getNamespace(i);
					writeLine(w, new String[] { "namespace", ns.getPrefix(), ns.getUri() }, separator, parenthesis, comment);
				}
				for (int i = 0; i < schema.getImportSize(); i++) {
					MispSchemaImport im = schema.getImport(i);
					writeLine(w, new String[] { "import", im.getUri(), im.getLocation() }, separator, parenthesis, comment);
				}
				for (int i = 0; i < schema.getRootElementSize(); i++) {
					MispSchemaElement em = schema.getRootElement(i);
					// Position alone decides the kind: index 0 is written as the feature record
					// and every later root element as rootElement.
					writeLine(w, new String[] { i == 0 ? "feature" : "rootElement", em.getName(), em.getType() }, separator, parenthesis, comment);
				}
				for (int i = 0; i < schema.getComplexTypeSize(); i++) {
					MispSchemaComplexType ct = schema.getComplexType(i);
					writeLine(w, new String[] { "complexType", ct.getName(), ct.getExtension() }, separator, parenthesis, comment);
					// Elements and attributes come right after their complexType line, because the
					// loader attaches them to the last complexType it has read.
					for (int j = 0; j < ct.getElementSize(); j++) {
						MispSchemaElement em = ct.getElement(j);
						writeLine(w, new String[] { "element", em.getName(), em.getType(), em.getMinOccurs(), em.getMaxOccurs() },
								separator, parenthesis, comment);
					}
					for (int j = 0; j < ct.getAttributeSize(); j++) {
						MispSchemaAttribute at = ct.getAttribute(j);
						writeLine(w, new String[] { "attribute", at.getName(), at.getType() }, separator, parenthesis, comment);
					}
				}
			} finally {
				w.close();
			}
			return true;
		} catch (IOException e) {
			lastError = e.getMessage();
			return false;
		}
	}

	/**
	 * A cell is quoted when it holds the separator or the parenthesis, or starts with the comment
	 * character; that last case keeps a first cell from being read back as a comment line. With
	 * ',' and '"', a,b is written as "a,b" and say "hi" as "say ""hi""".
	 */
	private static void writeLine(Writer w, String[] cells, char separator, char parenthesis, char comment) throws IOException {
		for (int i = 0; i < cells.length; i++) {
			String c = cells[i];
			if (i > 0) {
				w.write(separator);
			}
			if (c.indexOf(separator) >= 0 || c.indexOf(parenthesis) >= 0 || (c.length() > 0 && c.charAt(0) == comment)) {
				String p = String.valueOf(parenthesis);
				c = p + c.replace(p, p + p) + p;
			}
			w.write(c);
		}
		// Always ends a record with "\n", which readLine in the loader accepts on every platform.
		w.write("\n");
	}
}
