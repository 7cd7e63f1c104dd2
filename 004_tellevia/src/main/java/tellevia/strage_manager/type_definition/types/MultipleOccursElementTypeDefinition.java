/*
 * Stores a run of same-named simple elements as one column in the parent's row plus rows in a sub
 * table. createInstance scans the parent's child nodes from elementIndex and collects the checked
 * value of each matching element. It then enforces minOccurs and maxOccurs and returns one column
 * whose value is the sub table name, with the values attached as sub values. It also returns the
 * node index after the last match. convertToXMLElement fetches the values back by sub table name
 * and row id, and appends one element per value. The element type is looked up on each call and
 * must have a single SQL type.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of a simple type that occurs minOccurs to maxOccurs times in a row. It is an entry of
 * its parent's group and reads the parent's children. The feature table's column holds the name
 * of a sub table (the feature table's name, "$" and the column's name) whose rows hold the values,
 * with the feature row's id as their parent id.
 */
public class MultipleOccursElementTypeDefinition extends TypeDefinition {

    /**
     * typeName and elementName describe every repeated element. minOccurs and maxOccurs bound how
     * many of them may stand in a row.
     */
    private TypeName typeName;
    private ElementName elementName;
    private int minOccurs;
    private int maxOccurs;

    public MultipleOccursElementTypeDefinition(TypeName typeName, ElementName elementName,
                                               int minOccurs, int maxOccurs) {
        // Counted as complex because it reads the parent's child elements, yet it takes only one
        // column.
        super(true, false);
        this.typeName = typeName;
        this.elementName = elementName;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    @Override
    public SQLDataType getSingleSQLDataType() {
        return null;
    }

    @Override
    public List<TableColumnDefinition> getCompositeSQLDataType(StrageManager strage, SimpleXPath path)
        throws TypeException {
        // The given path is the parent's, so the column is named by the repeated element's short
        // XPath. The blob column holds the sub table name.
        TableColumnDefinition column = new TableColumnDefinition(
            getColumnName(strage, new SimpleXPath(path, elementName)), new SQLDataType("blob", String.class));
        column.setIsExternalTable(true);
        List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
        ret.add(column);
        return ret;
    }

    private TypeDefinition getElementType(StrageManager strage) throws TypeException {
        TypeDefinition type = getTypeDefinition(strage, typeName);
        // Only single-column types are allowed, because createInstance keeps just the first column
        // value of each occurrence.
        if (type.getSingleSQLDataType() == null) {
            throw new TypeException("repeated element " + elementName + " must be of a simple type");
        }
        return type;
    }

    @Override
    public Pair<TypedInstance, Integer> createInstance(Element element,
                                                       ElementName topLevelElement,
                                                       SimpleXPath path,
                                                       StrageManager strage,
                                                       int elementIndex)
        throws TypeException {
        TypeDefinition type = getElementType(strage);
        List<String> values = new ArrayList<String>();
        NodeList childNodes = element.getChildNodes();
        int next = elementIndex;
        // Non-element nodes such as whitespace text are skipped. The first element with a
        // different name ends the run.
        for (int i = elementIndex; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            if (!elementName.equals(new ElementName((Element)n))) {
                break;
            }
            // Each occurrence is parsed on its own with a null path and index 0, and only its
            // first column's value is kept.
            values.add(type.createInstance((Element)n, topLevelElement, null, strage, 0)
                       .getFirst().getColumns().get(0).getValue());
            // next points past the last matching element, not past any nodes skipped after it.
            // With no match it stays at elementIndex. Example: for children [text, x, text, x,
            // text, y] from index 0, the matches at 1 and 3 leave next = 4, and y at 5 stops the
            // loop.
            next = i + 1;
        }
        // Counts are checked only after the whole run is read. For example, with minOccurs 1 and
        // maxOccurs 2, three x elements fail as too many.
        if (values.size() < minOccurs) {
            throw new TypeException("too few " + elementName + " in " + new ElementName(element)
                                    + ", at least " + minOccurs + " expected");
        }
        if (values.size() > maxOccurs) {
            throw new TypeException("too many " + elementName + " in " + new ElementName(element)
                                    + ", at most " + maxOccurs + " allowed");
        }

        // path is the path of element's parent, so element's own name is appended here.
        // getCompositeSQLDataType then appends the repeated element's name.
        SimpleXPath parentPath = (path == null) ? null : new SimpleXPath(path, new UniversalName(element));
        TableColumnDefinition definition = getCompositeSQLDataType(strage, parentPath).get(0);
        String subTableName;
        try {
            // The sub table name joins the top-level element's ID from the storage manager, the
            // separator, and this column's name.
            subTableName = strage.getUniversalNameID(topLevelElement)
                + StrageManager.SHORT_XPATH_SEPARATOR + definition.getColumnName();
        } catch (StrageException e) {
            throw new TypeException(e);
        }
        TableColumn column = new TableColumn(definition, subTableName);
        // The values travel with the column as sub values. The column value itself is only the sub
        // table name.
        column.setSubValues(values);
        List<TableColumn> columns = new ArrayList<TableColumn>();
        columns.add(column);
        return new Pair<TypedInstance, Integer>(new TypedInstance(columns, this), next);
    }

    /**
     * Appends one element a value to element, the parent.
     */
    @Override
    public int convertToXMLElement(Element element, Document doc, StrageManager strage,
                                   List<TableColumn> columns, int index, long id)
        throws TypeException {
        List<String> values;
        try {
            // The column value is the sub table name and id is the parent row's id. The fetched
            // values are appended in the order returned, without checking minOccurs or maxOccurs.
            values = strage.getSubTableValues(columns.get(index).getValue(), id);
        } catch (StrageException e) {
            throw new TypeException(e);
        }
        for (String v : values) {
            Element child = doc.createElementNS(elementName.getNamespace(), elementName.getLocalName());
            child.appendChild(doc.createTextNode(v));
            element.appendChild(child);
        }
        // Exactly one column is consumed, however many elements were written.
        return index + 1;
    }
}
