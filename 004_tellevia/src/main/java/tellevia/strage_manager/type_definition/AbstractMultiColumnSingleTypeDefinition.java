package tellevia.strage_manager.type_definition;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageManager;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A simple type whose text is stored in several columns, one value each (getCompositeSQLDataType
 * gives the columns in the order of parseValue's values).
 */
public abstract class AbstractMultiColumnSingleTypeDefinition extends TypeDefinition {

    public AbstractMultiColumnSingleTypeDefinition() {
        super(false, true);
    }

    public abstract List<String> parseValue(String value) throws TypeException;

    @Override
    public SQLDataType getSingleSQLDataType() {
        return null;
    }

    @Override
    public Pair<TypedInstance, Integer> createInstance(Element element,
                                                       ElementName topLevelElement,
                                                       SimpleXPath path,
                                                       StrageManager strage,
                                                       int elementIndex)
        throws TypeException {
        List<String> values = parseValue(ElementUtil.getChildNodesWholeText(element));
        SimpleXPath columnPath = (path == null) ? null : new SimpleXPath(path, new UniversalName(element));
        List<TableColumnDefinition> definitions = getCompositeSQLDataType(strage, columnPath);
        List<TableColumn> columns = new ArrayList<TableColumn>();
        for (int i = 0; i < definitions.size(); i++) {
            columns.add(new TableColumn(definitions.get(i), values.get(i)));
        }
        return new Pair<TypedInstance, Integer>(new TypedInstance(columns, this), elementIndex + 1);
    }
}
