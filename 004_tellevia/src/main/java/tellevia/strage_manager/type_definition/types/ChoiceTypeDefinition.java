/*
 * Maps an xsd:choice group onto table columns: an int index column records which entry was chosen
 * and is followed by the entries' columns. createInstance tries the entries in order against the
 * children from a given child node index and keeps the first that parses. convertToXMLElement
 * reads the index back and rebuilds only the chosen entry while stepping over the others' columns.
 * The child node index after the consumed content is returned so enclosing compositors can keep
 * scanning.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.AbstractCompositorTypeDefinition;
import tellevia.strage_manager.type_definition.ElementColumnNameFactory;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
   xsd:choice の実装
 */
public class ChoiceTypeDefinition extends AbstractCompositorTypeDefinition {

    /**
       子要素に対応するテーブルカラムの直前にインデックスカラムを
       追加する．
     */
    @Override
    public List<TableColumnDefinition> 
	getCompositeSQLDataType(StrageManager strage, SimpleXPath path)
        throws TypeException {

	// The index column is named from the path as given, not extended, or from the top-level name
	// when path is null. It is always added first, so both other methods find it at position 0 of
	// this group's columns.
	List<TableColumnDefinition> ret = 
	    new ArrayList<TableColumnDefinition>();

	String indexColumnName;

	if (path == null) {
	    indexColumnName = ElementColumnNameFactory
		.getTopLevelColumnName();	    
	} else {
	    SimpleXPath indexPath = new SimpleXPath(path);

	    try {
		indexColumnName = strage.getShortXPathString(indexPath);
	    } catch (StrageException e) {
		throw new TypeException(e);
	    }
	}

	ret.add(new TableColumnDefinition
		(ElementColumnNameFactory
		 .getCoiceElementIndexColumnName(indexColumnName),
		 new SQLDataType("int", Integer.class)));
	
	List<TableColumnDefinition> childColumns = 
	    super.getCompositeSQLDataType(strage, path);

	// Column names of the entries must be distinct among themselves; the index column is not part
	// of this check. A repeated name is rejected as an ambiguous model.
	if (! checkDeterministic(childColumns)) {
	    throw new TypeException("ambiguos model, must be deterministic");
	}

	ret.addAll(childColumns);

	return ret;
    }

    /**
     * Returns false at the first column name seen twice, and true otherwise, including for an
     * empty list.
     */
    private boolean checkDeterministic(List<TableColumnDefinition> columnDefinitions) {

	Set<String> columnNameDictionary = new HashSet<String>();

	for (TableColumnDefinition def : columnDefinitions) {

	    String c = def.getColumnName();

	    if (columnNameDictionary.contains(c)) {
		return false;
	    }

	    columnNameDictionary.add(c);
	}

	return true;
    }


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
	System.err.println("--");
	debugPrint();
	System.err.println("--");

	ElementUtil.debugPrint(element, System.err);

	List<TableColumn> columnList = new ArrayList<TableColumn>();

	SimpleXPath columnPathBase;

	// The layout is computed for the path extended by this element's name, the same base the
	// atomic entries below use for their children.
	if (path != null) {
	    columnPathBase = new SimpleXPath(path, new UniversalName(element));
	} else {
	    columnPathBase = path;
	}
	
	List<TableColumnDefinition> indexColummns =
	    getCompositeSQLDataType(strage, columnPathBase);
	TableColumn choiceElementIndex =
	    new TableColumn(indexColummns.get(0), "0");
	
	columnList.add(choiceElementIndex);

	NodeList childNodes = element.getChildNodes();
	int nThChildNode = elementIndex;

	// 選ばれた候補の番号 (見つからなければ候補数)
	int i;
	
        // Entries are tried in declaration order and the first success wins, so an earlier entry
        // that also accepts the input shadows later ones.
        loop:
	
	for (i = 0; i < super.getEntries().size(); ++i) {
	    
	    Entry entry = super.getEntries().get(i);

	    System.err.print("next entry = ");
	    if (entry.isCompositeEntry()) {
		System.err.println("composite, " +
				   entry.getCompositeEntry().getClass().getName());
	    } else {
		System.err.println("atomic");
	    }

	    if (entry.isCompositeEntry()) {

		TypeDefinition type = entry.getCompositeEntry();

		Pair<TypedInstance, Integer> r;

		// A composite entry reads from this same parent element at the current child index, using
		// the unextended path. A TypeException moves on to the next entry; on success, its
		// returned index replaces nThChildNode.
		try {
		    r = type.createInstance(element, topLevelElement, 
					    path, strage, nThChildNode);
		} catch (TypeException e) {
		    continue;
		}
		
		columnList.addAll(r.getFirst().getColumns());

		System.err.println
		    (new StringBuilder()
		     .append("nThChildNode updated from ")
		     .append(nThChildNode)
		     .append(" to ")
		     .append(r.getSecond()).toString());
		
		nThChildNode = r.getSecond();		

		break loop;
	    }

	    Node n = null;
	    Element childElement;

	    // Non-element nodes are skipped, and the advanced index is kept for later entries. Running
	    // out of child nodes throws out of the whole method instead of trying the next entry.
	    while (true) {

		if (nThChildNode >= childNodes.getLength()) {
		    System.err.println
			(new StringBuilder()
			 .append("child index = ").append(nThChildNode)
			 .append(", ")
			 .append("number of child nodes = ")
			 .append(childNodes.getLength())
			 .toString());
		    throw new TypeException
			("too few child elements of " +
			 new ElementName(element).toString());
		}

		n = childNodes.item(nThChildNode);

		if (n instanceof Element) {
		    childElement = (Element)n;
		    break;
		}

		nThChildNode ++;
	    }
	    
	    ElementName childElementName = new ElementName(childElement);
		
	    System.err.println("tag[" + nThChildNode + "] = [" +                
			       childElementName.toString()
			       + "]");
		
		
	    ElementName candidateElementName = 
		entry.getAtomEntry().getSecond();
		
	    System.err.println("candidate element = [" + candidateElementName + "]");
		
	    // A name mismatch or a failing child parse moves on to the next entry; only a match whose
	    // type parses advances past that child.
	    if (! childElementName.equals(candidateElementName)) {
		continue;
	    }
		
		
	    TypeName typeName = entry.getAtomEntry().getFirst();
		
	    System.err.println("typeName = [" + typeName + "]");
	    
	    TypeDefinition type;
	    try {
		type = strage.getTypeDefinition(typeName);
	    } catch (StrageException se) {
		throw new TypeException(se);
	    }
		
	    System.err.println("type.class = " + type.getClass().getName());
	    
	    TypedInstance obj;
	    
	    SimpleXPath p = new SimpleXPath(path);	       
	    if (path != null) {
		p.add(new UniversalName(element));
	    }
	    
	    try {
		obj = 
		    type.createInstance(childElement, topLevelElement, p, strage, 0)
		    .getFirst();
	    } catch (TypeException e) {
		continue;
	    }

	    nThChildNode ++;
	    
	    columnList.addAll(obj.getColumns());
	    
	    break loop;
	}

	System.err.println();
	System.err.println();
	System.err.println("!!!!! INDEX = " + i);
	System.err.println();
	System.err.println();

	// Example: with entries [a, b] and the current child named b, entry 0 fails on the name and
	// entry 1 parses, so the index column is set to 1. With no match it is set to 2, and only the
	// index column is returned.
	columnList.get(0).setValue(Integer.toString(i));
		
	System.err.println();
	System.err.println();

	return new Pair<TypedInstance, Integer>
	    (new TypedInstance(columnList, this), nThChildNode);

    }

    /**
     * Expects columns[index] to hold the chosen position, followed by every entry's columns in
     * entry order. Each unchosen entry is skipped by the size of its composite layout, or by one
     * column for a single-column atomic type.
     */
    @Override
    public int convertToXMLElement(Element element, Document doc,
				   StrageManager strage,
				   List<TableColumn> columns,
				   int index, long id)
        throws TypeException {

	int i = index;

	// A value equal to the entry count matches no entry, so nothing is appended and all entries'
	// columns are stepped over.
	int dataElementIndex = Integer.parseInt(columns.get(i).getValue());
	
	i ++;

	for (int elementIndex = 0;
	     elementIndex < getEntries().size();
	     ++ elementIndex) {

	    Entry e = getEntries().get(elementIndex);

	    boolean isDataElement = (elementIndex == dataElementIndex);

	    if (e.isCompositeEntry()) {

		// A chosen composite entry writes straight into this element without a wrapper, mirroring
		// how createInstance read it from this element's children.
		if (isDataElement) {		
		    i = e.getCompositeEntry()
			.convertToXMLElement(element, doc,
					     strage, columns, i, id);
		} else {
		    i += e.getCompositeEntry().getCompositeSQLDataType(strage, null).size();
		}

		continue;
	    } 

	    Pair<TypeName, ElementName> atomEntry = e.getAtomEntry();
      
	    TypeName childTypeName = atomEntry.getFirst();
      	    ElementName childElementName = atomEntry.getSecond();
	    
	    TypeDefinition childType;

	    try {
		childType = strage.getTypeDefinition(childTypeName);
	    } catch (StrageException se) {
		throw new TypeException(se);
	    }

	    // A single-column type becomes the text of a new child element named by the entry, while
	    // other types fill the new child from their own run of columns. Example: two single-column
	    // entries a and b, with index value 1 at columns[5]: i starts at 6, a is skipped to 7, and
	    // b gets the text of columns[7], returning 8.
	    if (childType.getSingleSQLDataType() != null) {
		
		if (isDataElement) {
		    Element child = doc.createElementNS(childElementName.getNamespace(),
							childElementName.getLocalName());


		    element.appendChild(child);

		    child.appendChild(doc.createTextNode(columns.get(i).getValue()));
		}

		i ++;
	    } else {
		if (isDataElement) {
		    Element child = doc.createElementNS(
					 childElementName.getNamespace(),
					 childElementName.getLocalName());
		    element.appendChild(child);

		    i = childType.convertToXMLElement(child, doc,
					      strage, columns, i, id);
		} else {
		    i += childType.getCompositeSQLDataType(strage, null).size();
		}
	    }
	}


	return i;
    }


}
