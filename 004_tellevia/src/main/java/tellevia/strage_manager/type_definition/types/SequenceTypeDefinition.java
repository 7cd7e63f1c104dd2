/*
 * Builds the stored instance of an xsd:sequence by reading the parent element's child nodes from a
 * start index and matching the entries in order. A group entry reads the same parent from the
 * current index and hands back where it stopped. A named entry takes the next element child, which
 * must carry the expected name, and turns it into an instance through its own type definition. The
 * columns of all entries are gathered in order, and the returned index lets the caller look for
 * children left over.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.sql.TableColumn;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.AbstractCompositorTypeDefinition;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeException;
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
 * xsd:sequence: the child elements in the order of the entries.
 */
public class SequenceTypeDefinition extends AbstractCompositorTypeDefinition {

    @Override
    public Pair<TypedInstance, Integer> createInstance(Element element,
                                                       ElementName topLevelElement,
                                                       SimpleXPath path,
                                                       StrageManager strage,
                                                       int elementIndex)
        throws TypeException {
        List<TableColumn> columnList = new ArrayList<TableColumn>();
        NodeList childNodes = element.getChildNodes();
        // An index into all child nodes, text and comments included, not a count of elements.
        int nThChildNode = elementIndex;

        for (Entry entry : getEntries()) {
            if (entry.isCompositeEntry()) {
                // A nested group reads the same parent from the current position.
                Pair<TypedInstance, Integer> r =
                    entry.getCompositeEntry().createInstance(element, topLevelElement, path, strage, nThChildNode);
                columnList.addAll(r.getFirst().getColumns());
                // Continues after the last node the group consumed.
                nThChildNode = r.getSecond();
                continue;
            }

            // Skips non-element nodes, such as whitespace text between elements.
            while (nThChildNode < childNodes.getLength() && !(childNodes.item(nThChildNode) instanceof Element)) {
                nThChildNode++;
            }
            ElementName expected = entry.getAtomEntry().getSecond();
            // Reached when the entries outnumber the remaining element children.
            if (nThChildNode >= childNodes.getLength()) {
                throw new TypeException("too few child elements of " + new ElementName(element)
                                        + ", " + expected + " expected");
            }
            Element child = (Element)childNodes.item(nThChildNode);
            // Names must match in both namespace and local name.
            if (!expected.equals(new ElementName(child))) {
                throw new TypeException("unexpected element " + new ElementName(child)
                                        + " in " + new ElementName(element) + ", " + expected + " expected");
            }

            // A fresh copy for each child, so adding to it leaves the caller's path untouched.
            // With a null path the copy is empty and the parent's name is left out, so the
            // top-level call gives its children an empty path and only deeper levels grow it.
            SimpleXPath p = new SimpleXPath(path);
            if (path != null) {
                p.add(new UniversalName(element));
            }
            TypedInstance obj = getTypeDefinition(strage, entry.getAtomEntry().getFirst())
                .createInstance(child, topLevelElement, p, strage, 0).getFirst();
            columnList.addAll(obj.getColumns());
            nThChildNode++;
        }

        // For children [text, a, text, b, text] and entries a, b: the index goes from 0 to 1 and
        // matches a, then to 2, skips to 3 and matches b, and 4 is returned; trailing text is not
        // skipped.
        return new Pair<TypedInstance, Integer>(new TypedInstance(columnList, this), nThChildNode);
    }
}
