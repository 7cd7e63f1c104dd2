/*
 * Reads an xsd:all group from the children of a DOM element. Starting at a given child node index,
 * it gathers as many element nodes as the group has entries and reorders them by element name to
 * match the entries. For each one, it lets the entry's type definition, found through the storage
 * manager, build that child's table columns, and it concatenates the columns in entry order.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.TableColumn;
import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.AbstractCompositorTypeDefinition;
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

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
   xsd:all の実装
 */
public class AllTypeDefinition extends AbstractCompositorTypeDefinition {

    /**
     * Child order in the document does not matter here; only the count and the names do. The
     * returned integer is the child node index just past the last element gathered.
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
	System.err.println("--");
	super.debugPrint();
	System.err.println("--");
	    
	ElementName parentElementName = new ElementName(element);

	int nThChildNode = elementIndex;

	NodeList childNodes = element.getChildNodes();

	List<Element> tagList = new ArrayList<Element>();

	// Non-element nodes such as whitespace text are skipped but still advance the index. Example:
	// from index 0 over children [text, a, text, b] with two entries, a is taken at 1 and b at 3,
	// the loop stops at 3, and 4 is returned.
	while (true) {

	    if (nThChildNode >= childNodes.getLength()) {
		throw new TypeException("too few child elements of " +
					parentElementName.toString());
	    }

	    Node n = childNodes.item(nThChildNode);

	    if (n instanceof Element) {
		Element t = (Element)n;

		tagList.add(t);

		if (tagList.size() == getEntries().size()) {
		    break;
		}
	    }

	    nThChildNode ++;
	}

	nThChildNode ++;


	for (Entry entry : getEntries()) {

	    ElementName expectedElementName = 
		entry.getAtomEntry().getSecond();

	    System.err.println("[" + expectedElementName + "]");
	}

	for (Element t : tagList) {
	    ElementName tag = new ElementName(t);
	    System.err.println("[[" + tag + "]]");
	}

	List<Element> sortedTagList = new ArrayList<Element>();

	// For each entry, the first gathered element with the expected name is taken. An entry with no
	// matching element leaves the list short, which the size check below turns into a
	// TypeException.
	for (Entry entry : getEntries()) {

	    for (Element t : tagList) {
		
		ElementName expectedElementName = 
		    entry.getAtomEntry().getSecond();
		
		if (expectedElementName.equals(new ElementName(t))) {
		    sortedTagList.add(t);
		    break;
		}
	    }
	}

	if (sortedTagList.size() != getEntries().size()) {
	    throw new TypeException("invalid child elements of " +
				    parentElementName.toString());
	}

	List<TableColumn> columnList = new ArrayList<TableColumn>();       
	
	for (int i = 0; i < super.getEntries().size(); ++i) {
	    Entry entry = super.getEntries().get(i);
	    
	    // Only atomic entries are handled; each pairs a type name with an element name.
	    assert ! entry.isCompositeEntry();

	    ElementName expectedElementName = 
		entry.getAtomEntry().getSecond();

	    System.err.println("expected element = [" + expectedElementName + "]");
		
	    TypeName typeName = entry.getAtomEntry().getFirst();
		
	    System.err.println("typeName = [" + typeName + "]");
	    
	    TypeDefinition type;
	    try {
		type = strage.getTypeDefinition(typeName);
	    } catch (StrageException se) {
		throw new TypeException(se);
	    }
		
	    System.err.println("type.class = " + type.getClass().getName());
	    
	    // Each child is parsed from its own child node 0, with this element's name appended to the
	    // path, or with the path left null at top level.
	    SimpleXPath p = new SimpleXPath(path);	       
	    if (path != null) {
		p.add(new UniversalName(element));
	    }

	    TypedInstance obj = 
		type.createInstance(sortedTagList.get(i), topLevelElement, p, strage, 0).getFirst();
	    
	    columnList.addAll(obj.getColumns());
	    
	}
	
	System.err.println();
	System.err.println();

	return new Pair<TypedInstance, Integer>
	    (new TypedInstance(columnList, this), nThChildNode);
    }

}
