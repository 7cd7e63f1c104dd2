/*
 * Keeps an arbitrary XML fragment whole in one blob column. createInstance serializes the child
 * element of the given element to text, and convertToXMLElement parses that text back into the
 * target element. Each instance uses exactly one column, so both methods advance the index by one.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementColumnNameFactory;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLFormatConverter;
import tellevia.xml.util.XMLParseErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
   任意の XML を BLOB で丸のみ．
 */
public class AnyXMLTypeDefinition extends TypeDefinition {
    
    public AnyXMLTypeDefinition() {
	super(true, false);
    }


    @Override
    public SQLDataType getSingleSQLDataType() {
	return new SQLDataType("blob", String.class);
    }


    /**
     * The fragment is the element's child element as found by ElementUtil.getSingleChildElement,
     * whose parse errors are rethrown as TypeException.
     */
    @Override
    public Pair<TypedInstance, Integer> createInstance(Element element, 
						       ElementName topLevelElement,
						       SimpleXPath path,
						       StrageManager strage, 
						       int elementIndex) 
	throws TypeException {

	System.err.println();
	System.err.println();
	System.err.println(getClass().getName() + ": createInstance()");
	System.err.println("elementIndex = " + elementIndex);	

	Element data;
	try {
	    data = ElementUtil.getSingleChildElement(element);
	} catch (XMLParseErrorException e) {
	    throw new TypeException(e);
	}

	ElementUtil.debugPrint(data, System.err);

	// buf.toString() decodes with the platform default charset, and convertToXMLElement encodes
	// with getBytes(), the same default, so a round trip depends on both running under the same
	// default.
	ByteArrayOutputStream buf = new ByteArrayOutputStream();

	try {	
	    XMLFormatConverter.print(data, buf);	
	} catch (TransformerException e) {
	    e.printStackTrace();
	    throw new TypeException("Can't convert XML to text", e);
	}
	
	String columnName;

	// A null path means the top-level element, which gets the fixed top-level column name.
	// Otherwise the column is named by the storage manager's short form of the path extended with
	// this element's namespace and local name.
	if (path == null) {
	    columnName = ElementColumnNameFactory
		.getTopLevelColumnName();	    
	} else {
	    SimpleXPath newPath = new SimpleXPath(path);

	    newPath.add(new UniversalName(element.getNamespaceURI(),
					  element.getLocalName()));

	    try {
		columnName = strage.getShortXPathString(newPath);
	    } catch (StrageException e) {
		throw new TypeException(e);
	    }
	}

	TableColumn column = new TableColumn
	    (new TableColumnDefinition(columnName, getSingleSQLDataType()),
	     buf.toString());
	    
	List<TableColumn> columnList = new ArrayList<TableColumn>();
	columnList.add(column);


	// elementIndex + 1 is returned without looking at the parent's child nodes.
	return new Pair<TypedInstance, Integer>
	    (new TypedInstance(columnList, this), elementIndex + 1);	

    }

    @Override
    public int convertToXMLElement(Element element, Document doc,
				   StrageManager strage,
				   List<TableColumn> columns,
				   int index, long id)
        throws TypeException {
	
	// The stored text must sit at columns[index]; an index past the end is reported as an internal
	// error.
	if (! (index < columns.size())) {
	    throw new TypeException
		("internal error in " + getClass().getName() + 
		 ": unexpected instantiation");
	}
	
	String value = columns.get(index).getValue();

	ByteArrayInputStream buf =
	    new ByteArrayInputStream(value.getBytes());

	try {
	    XMLFormatConverter.readNode(buf, element);
	} catch (TransformerException e) {
	    e.printStackTrace();
	    throw new TypeException("Can't convert text to XML", e);
	}

	return index + 1;
    }

}
