package tellevia.strage_manager.type_definition;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A type of element content and its columns in a feature table.
 *
 * Paths: createInstance gets the path of the element's parent (null for the feature element
 * itself, whose name is not part of any column name); getCompositeSQLDataType gets the path
 * including the element (null for the feature element). One column order is shared by
 * getCompositeSQLDataType, createInstance and convertToXMLElement.
 */
public abstract class TypeDefinition {

    private boolean xmlComplexType;

    /**
     * @param xmlComplexType whether the content holds elements (an XML Schema complexType)
     * @param multipleColumns whether the value may take more than one column (it describes the
     *     type; the columns themselves come from getCompositeSQLDataType)
     */
    public TypeDefinition(boolean xmlComplexType, boolean multipleColumns) {
        this.xmlComplexType = xmlComplexType;
    }

    public boolean isXMLComplexType() {
        return xmlComplexType;
    }

    /**
     * The SQL type when the value takes exactly one column, else null.
     */
    public abstract SQLDataType getSingleSQLDataType();

    /**
     * The columns of the value. This default is the one column of getSingleSQLDataType.
     */
    public List<TableColumnDefinition> getCompositeSQLDataType(StrageManager strage, SimpleXPath path)
        throws TypeException {
        List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
        ret.add(new TableColumnDefinition(getColumnName(strage, path), getSingleSQLDataType()));
        return ret;
    }

    /**
     * The column name of a path including the element, or the top-level name for null.
     */
    protected static String getColumnName(StrageManager strage, SimpleXPath path) throws TypeException {
        if (path == null) {
            return ElementColumnNameFactory.getTopLevelColumnName();
        }
        try {
            return strage.getShortXPathString(path);
        } catch (StrageException e) {
            throw new TypeException(e);
        }
    }

    /**
     * The definition of typeName; a type that is not found is an error.
     */
    protected static TypeDefinition getTypeDefinition(StrageManager strage, TypeName typeName) throws TypeException {
        TypeDefinition type;
        try {
            type = strage.getTypeDefinition(typeName);
        } catch (StrageException e) {
            throw new TypeException(e);
        }
        if (type == null) {
            throw new TypeException("type " + typeName + " not found");
        }
        return type;
    }

    /**
     * The instance of element alone, its values filling the columns of getCompositeSQLDataType in
     * order (path as createInstance gets it).
     */
    protected Pair<TypedInstance, Integer> createInstanceOfValues(Element element, SimpleXPath path,
                                                                  StrageManager strage, List<String> values,
                                                                  int elementIndex)
        throws TypeException {
        SimpleXPath columnPath = (path == null) ? null : new SimpleXPath(path, new UniversalName(element));
        List<TableColumnDefinition> definitions = getCompositeSQLDataType(strage, columnPath);
        List<TableColumn> columns = new ArrayList<TableColumn>();
        for (int i = 0; i < definitions.size(); i++) {
            columns.add(new TableColumn(definitions.get(i), values.get(i)));
        }
        return new Pair<TypedInstance, Integer>(new TypedInstance(columns, this), elementIndex + 1);
    }

    /**
     * Checks the content of element from its elementIndex-th child node and gives its columns with
     * the index of the first child node not consumed.
     */
    public abstract Pair<TypedInstance, Integer> createInstance(Element element,
                                                                ElementName topLevelElement,
                                                                SimpleXPath path,
                                                                StrageManager strage,
                                                                int elementIndex)
        throws TypeException;

    /**
     * Writes the value held by columns from index on as the content of element, and returns the
     * index just past its columns. id is the row's id (for values in sub tables).
     */
    public abstract int convertToXMLElement(Element element, Document doc,
                                            StrageManager strage,
                                            List<TableColumn> columns,
                                            int index, long id)
        throws TypeException;

    public String getComparationColumnNameSuffix(String shortXPath) {
        return "";
    }
}
