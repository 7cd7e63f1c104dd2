package tellevia.strage_manager.type_definition;

import tellevia.sql.TableColumn;
import tellevia.strage_manager.StrageManager;
import tellevia.xml.util.DOMDocumentFactory;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A value of a type as table columns: built from XML to be stored, or read from a table row.
 */
public class TypedInstance {
    private List<TableColumn> columns;
    private TypeDefinition type;
    private long id;

    public TypedInstance(List<TableColumn> columns, TypeDefinition type) {
        this(columns, type, 0);
    }

    /**
     * @param id the _id_ of the row the columns were read from
     */
    public TypedInstance(List<TableColumn> columns, TypeDefinition type, long id) {
        this.columns = columns;
        this.type = type;
        this.id = id;
    }

    public List<TableColumn> getColumns() {
        return columns;
    }

    /**
     * The feature element named elementName, in a new document.
     */
    public Element convertToXMLElement(ElementName elementName, StrageManager strage) throws TypeException {
        Document doc;
        try {
            doc = DOMDocumentFactory.create();
        } catch (ParserConfigurationException e) {
            throw new TypeException(e);
        }
        Element element = doc.createElementNS(elementName.getNamespace(), elementName.getLocalName());
        doc.appendChild(element);
        type.convertToXMLElement(element, doc, strage, columns, 0, id);
        return element;
    }
}
