/*
 * Base for simple types whose text splits into several values, one value per column.
 * createInstance reads the element's whole text, passes it to parseValue, and maps the values in
 * order onto the columns of getCompositeSQLDataType. Subclasses must supply those columns, because
 * getSingleSQLDataType is null here.
 */
package tellevia.strage_manager.type_definition;

import tellevia.sql.SQLDataType;
import tellevia.strage_manager.StrageManager;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.util.ElementUtil;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A simple type whose text is stored in several columns, one value each (getCompositeSQLDataType
 * gives the columns in the order of parseValue's values).
 */
public abstract class AbstractMultiColumnSingleTypeDefinition extends TypeDefinition {

    public AbstractMultiColumnSingleTypeDefinition() {
        // Simple content that takes multiple columns.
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
        // parseValue must return at least as many values as there are columns, since
        // createInstanceOfValues indexes the values by column position. The element counts as one
        // consumed node.
        return createInstanceOfValues(element, path, strage, parseValue(ElementUtil.getChildNodesWholeText(element)),
                                      elementIndex);
    }
}
