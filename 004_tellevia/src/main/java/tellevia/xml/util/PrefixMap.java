package tellevia.xml.util;

import java.util.HashMap;

/**
 * Prefix to namespace URI bindings. The default namespace is kept under "", as SAX reports it; a
 * null prefix (no prefix) stands for it too.
 */
public class PrefixMap extends HashMap<String, String> {
    private static final long serialVersionUID = 0;

    @Override
    public String get(Object prefix) {
        return super.get(prefix == null ? "" : prefix);
    }

    @Override
    public String put(String prefix, String uri) {
        return super.put(prefix == null ? "" : prefix, uri);
    }
}
