/*
 * Names a type by namespace and local name, as used to look up definitions.
 */
package tellevia.strage_manager.type_definition;

import tellevia.xml.UniversalName;

public class TypeName extends UniversalName {

    public TypeName(String namespace, String localName) {
        super(namespace, localName);
    }
}
