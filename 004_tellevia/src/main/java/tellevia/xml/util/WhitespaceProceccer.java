package tellevia.xml.util;

public class WhitespaceProceccer {

    private WhitespaceProceccer() {
    }

    /**
     * Removes the XML whitespace (space, tab, CR, LF) at both ends.
     */
    public static String cutoffEdgeWhitespaces(String s) {
        return s.replaceAll("^[ \t\r\n]+|[ \t\r\n]+$", "");
    }
}
