/*
 * Stores an xsd dateTime value in two columns, a datetime column followed by a blob holding the
 * text. parseValue validates ISO 8601 text and returns it once for each column,
 * getCompositeSQLDataType names the pair, and convertToXMLElement rebuilds the element from the
 * text column.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.AbstractMultiColumnSingleTypeDefinition;
import tellevia.strage_manager.type_definition.ElementColumnNameFactory;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.util.ISO8601DateFormat;
import tellevia.xml.SimpleXPath;
import tellevia.xml.util.WhitespaceProceccer;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class DateTimeTypeDefinition 
    extends AbstractMultiColumnSingleTypeDefinition {

    /// ISO8601 形式の日時であることを確認し，
    /// 同じ値を 2 カラム分として返す．
    @Override
    public List<String> parseValue(String value)
	throws TypeException {

	// The trimmed text is what gets parsed and stored, but the error message quotes the untrimmed
	// input. The parsed date itself is discarded.
	String v = WhitespaceProceccer.cutoffEdgeWhitespaces(value);

	ISO8601DateFormat f = new ISO8601DateFormat();
	try {
	    f.parse(v);
	} catch (ParseException e) {
	    throw new TypeException
		("\"" + value + "\" is not a valid dateTime value");
	}

	List<String> ret = new ArrayList<String>();
		
	// an entry of SQL column as basic datetime
	ret.add(v);

	// another entry of SQL column as text
	ret.add(v);

	return ret;
    }    
    

    @Override
    public List<TableColumnDefinition> 
	getCompositeSQLDataType(StrageManager strage, SimpleXPath path)
        throws TypeException {
	
	List<TableColumnDefinition> ret = 
	    new ArrayList<TableColumnDefinition>();

	System.err.println("In " + getClass().getName() 
			   + ".getCompositeSQLDataType()");

	System.err.println("path = [" + path + "]");

	// At top level, the pair is named by the top-level name and that name numbered 2; otherwise by
	// the storage manager's short form of the unextended path and that form numbered 2.
	if (path == null) {
	    ret.add(new TableColumnDefinition
		    (ElementColumnNameFactory
		     .getTopLevelColumnName(),
		     new SQLDataType("datetime", Timestamp.class)));

	    ret.add(new TableColumnDefinition
		    (ElementColumnNameFactory
		     .getTopLevelColumnName(2),
		     new SQLDataType("blob", String.class)));
	} else {
	    SimpleXPath newPath = new SimpleXPath(path);
	    
	    String shortXPathString;
	    
	    try {
		shortXPathString = strage.getShortXPathString(newPath);
	    } catch (StrageException e) {
		throw new TypeException(e);
	    }
	    
	    ret.add(new TableColumnDefinition
		    (shortXPathString,
		     new SQLDataType("datetime", Timestamp.class)));

	    ret.add(new TableColumnDefinition
		    (ElementColumnNameFactory.getColumnName
		     (shortXPathString, 2),
		     new SQLDataType("blob", String.class)));
	}
		
	return ret;
    }


    @Override
    public int convertToXMLElement(Element element, Document doc,
				   StrageManager strage,
				   List<TableColumn> columns,
				   int index, long id)
        throws TypeException {

	// Two columns belong to this value, so index + 1 must be in range. The text column at index +
	// 1 is used, which keeps the lexical form as stored, and index + 2 is returned.
	if (! (index + 1 < columns.size())) {
	    throw new TypeException
		("internal error in " + getClass().getName() + 
		 ": unexpected instantiation");
	}

	String value = columns.get(index + 1).getValue();

	Text text = doc.createTextNode(value);

	element.appendChild(text);

	return index + 2;
    }

    /**
     * Returns the suffix for column number 1 regardless of the shortXPath argument.
     */
    @Override
    public String getComparationColumnNameSuffix(String shortXPath) {
	return ElementColumnNameFactory.getColumnNameSuffix(1);
    }

}
