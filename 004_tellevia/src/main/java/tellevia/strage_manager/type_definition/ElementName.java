/*
 * Names an element by namespace and local name. The UniversalName constructor copies both parts
 * into a new ElementName.
 */
package tellevia.strage_manager.type_definition;

import tellevia.xml.UniversalName;

import org.w3c.dom.Element;

public class ElementName extends UniversalName {

    public ElementName(String namespace, String localName) {
        super(namespace, localName);
    }

    public ElementName(Element element) {
        super(element);
    }

    public ElementName(UniversalName name) {
        super(name.getNamespace(), name.getLocalName());
    }
}
