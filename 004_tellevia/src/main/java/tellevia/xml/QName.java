package tellevia.xml;

/**
 * A qualified name "prefix:local" or "local" as written in a document. isValid tells whether both
 * parts are NCNames; the empty string is invalid.
 */
public class QName {
    private String qName;
    private String prefix;
    private String localName;

    public QName(String qName) {
        this.qName = qName;
        int colon = qName.indexOf(':');
        if (colon < 0) {
            prefix = null;
            localName = qName;
        } else {
            prefix = qName.substring(0, colon);
            localName = qName.substring(colon + 1);
        }
    }

    public boolean isValid() {
        return (prefix == null || isNCName(prefix)) && isNCName(localName);
    }

    private static boolean isNCName(String s) {
        if (s.length() == 0) {
            return false;
        }
        char first = s.charAt(0);
        if (!Character.isLetter(first) && first != '_') {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Null when the name has no prefix.
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * The prefix, or "" when there is none.
     */
    public String getPrefixForPrint() {
        return (prefix == null) ? "" : prefix;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public String toString() {
        return qName;
    }
}
