package tellevia.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of element names from a feature element down to one of its descendants.
 */
public class SimpleXPath {
    private List<UniversalName> list = new ArrayList<UniversalName>();

    /**
     * Copies path; a null path gives an empty one.
     */
    public SimpleXPath(SimpleXPath path) {
        if (path != null) {
            list.addAll(path.list);
        }
    }

    public SimpleXPath(SimpleXPath path, UniversalName name) {
        this(path);
        add(name);
    }

    public void add(UniversalName name) {
        list.add(name);
    }

    public List<UniversalName> getList() {
        return list;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (UniversalName name : list) {
            buf.append("/").append(name);
        }
        return buf.toString();
    }
}
