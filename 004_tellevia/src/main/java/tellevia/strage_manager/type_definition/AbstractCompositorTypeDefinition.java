/*
 * Lists the columns of a model group and rebuilds its XML from a row by walking the ordered
 * entries the same way both times. Atom entries look up their type through the StrageManager on
 * each call, and they nest under a child path or a new child element. Composite entries reuse the
 * group's own path and parent element. Both walks share one column order: getCompositeSQLDataType
 * appends each entry's columns, and convertToXMLElement advances an index by the number of columns
 * each entry consumed.
 */
package tellevia.strage_manager.type_definition;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageManager;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A model group (sequence, all, choice). Its entries are child elements (atomic: the element's
 * name and type) or nested definitions (composite: they read the same parent element). Columns
 * follow the entries in order.
 */
public abstract class AbstractCompositorTypeDefinition extends TypeDefinition {

    /**
     * Each addChild sets exactly one of the two fields. isCompositeEntry tests only
     * compositeEntry, so an Entry with both fields null would count as atomic.
     */
    public static class Entry {
        private TypeDefinition compositeEntry;
        private Pair<TypeName, ElementName> atomEntry;

        Entry(TypeDefinition compositeEntry, Pair<TypeName, ElementName> atomEntry) {
            this.compositeEntry = compositeEntry;
            this.atomEntry = atomEntry;
        }

        public boolean isCompositeEntry() {
            return compositeEntry != null;
        }

        public TypeDefinition getCompositeEntry() {
            return compositeEntry;
        }

        public Pair<TypeName, ElementName> getAtomEntry() {
            return atomEntry;
        }
    }

    private List<Entry> entries = new ArrayList<Entry>();

    public AbstractCompositorTypeDefinition() {
        // The content is complex XML and may span several columns.
        super(true, true);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void addChild(TypeName typeName, ElementName elementName) {
        entries.add(new Entry(null, new Pair<TypeName, ElementName>(typeName, elementName)));
    }

    public void addChild(TypeDefinition definition) {
        entries.add(new Entry(definition, null));
    }

    public void debugPrint() {
        for (Entry e : entries) {
            if (e.isCompositeEntry()) {
                System.err.println("composite " + e.getCompositeEntry().getClass().getName());
            } else {
                System.err.println("element " + e.getAtomEntry().getSecond() + ": " + e.getAtomEntry().getFirst());
            }
        }
    }

    @Override
    public SQLDataType getSingleSQLDataType() {
        // Always null, even for a one-entry group, so callers must take the columns from
        // getCompositeSQLDataType.
        return null;
    }

    @Override
    public List<TableColumnDefinition> getCompositeSQLDataType(StrageManager strage, SimpleXPath path)
        throws TypeException {
        List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
        for (Entry e : entries) {
            if (e.isCompositeEntry()) {
                ret.addAll(e.getCompositeEntry().getCompositeSQLDataType(strage, path));
                continue;
            }
            // For an atom entry, the child's name extends the path, so its column is named by the
            // child's short XPath. A composite entry gets the unchanged path instead.
            SimpleXPath childPath = new SimpleXPath(path, e.getAtomEntry().getSecond());
            TypeDefinition childType = getTypeDefinition(strage, e.getAtomEntry().getFirst());
            // A simple child type gives one column named here. A complex child type lists its own
            // columns under childPath.
            SQLDataType t = childType.getSingleSQLDataType();
            if (t != null) {
                ret.add(new TableColumnDefinition(getColumnName(strage, childPath), t));
            } else {
                ret.addAll(childType.getCompositeSQLDataType(strage, childPath));
            }
        }
        return ret;
    }

    @Override
    public int convertToXMLElement(Element element, Document doc, StrageManager strage,
                                   List<TableColumn> columns, int index, long id)
        throws TypeException {
        // i is the running column index. Each entry returns the index just past its columns, and
        // the next entry starts from there.
        int i = index;
        for (Entry e : entries) {
            if (e.isCompositeEntry()) {
                i = e.getCompositeEntry().convertToXMLElement(element, doc, strage, columns, i, id);
                continue;
            }
            ElementName childName = e.getAtomEntry().getSecond();
            // The child element is created and appended first, and its content is then written
            // into it by its own type. That type consumes whatever number of columns it owns.
            Element child = doc.createElementNS(childName.getNamespace(), childName.getLocalName());
            element.appendChild(child);
            i = getTypeDefinition(strage, e.getAtomEntry().getFirst())
                .convertToXMLElement(child, doc, strage, columns, i, id);
        }
        return i;
    }
}
