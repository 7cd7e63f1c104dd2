package tellevia.util;

import java.util.regex.Pattern;

public class StringSplitter {

    private StringSplitter() {
    }

    /**
     * The last non-empty part of s split at sep, or "" when there is none. For example
     * "http://example.org/road/" with "/" gives "road".
     */
    public static String getLastNonEmptyElement(String s, String sep) {
        String[] parts = s.split(Pattern.quote(sep));
        for (int i = parts.length - 1; i >= 0; i--) {
            if (parts[i].length() != 0) {
                return parts[i];
            }
        }
        return "";
    }
}
