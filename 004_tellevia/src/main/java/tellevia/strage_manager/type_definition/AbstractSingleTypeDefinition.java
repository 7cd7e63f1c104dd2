/*
 * Base for simple types stored as one text column. To store a value, createInstance checks the
 * element's whole text with parseValue and puts the result into the single column. To read it
 * back, convertToXMLElement writes that column out as a text node and advances the index by one.
 * Subclasses supply the column type through getSingleSQLDataType and the check through parseValue.
 */
package tellevia.strage_manager.type_definition;

import tellevia.sql.TableColumn;
import tellevia.strage_manager.StrageManager;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.util.ElementUtil;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A simple type stored in one column as the element's text.
 */
public abstract class AbstractSingleTypeDefinition extends TypeDefinition {

    public AbstractSingleTypeDefinition() {
        super(false, false);
    }

    /**
     * Checks value against the type and gives the text to store.
     */
    public abstract String parseValue(String value) throws TypeException;

    @Override
    public Pair<TypedInstance, Integer> createInstance(Element element,
                                                       ElementName topLevelElement,
                                                       SimpleXPath path,
                                                       StrageManager strage,
                                                       int elementIndex)
        throws TypeException {
        // createInstanceOfValues returns elementIndex + 1, so the element counts as one consumed
        // node.
        return createInstanceOfValues(element, path, strage,
                                      Collections.singletonList(parseValue(ElementUtil.getChildNodesWholeText(element))),
                                      elementIndex);
    }

    @Override
    public int convertToXMLElement(Element element, Document doc, StrageManager strage,
                                   List<TableColumn> columns, int index, long id)
        throws TypeException {
        // Only columns.get(index) is read. The stored text is written back as it is, without going
        // through parseValue again, and id is not used.
        element.appendChild(doc.createTextNode(columns.get(index).getValue()));
        return index + 1;
    }
}
