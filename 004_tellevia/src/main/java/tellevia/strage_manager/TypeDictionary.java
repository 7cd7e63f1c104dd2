/*
 * Keeps an in-memory map from qualified type names to the definitions used to interpret values of
 * those types. The constructor preloads the built-in XML Schema types, several GML types and one
 * misp type. After that, callers add or replace entries with registerType and read them with
 * getType. Lookups depend on TypeName's equals and hashCode because the map is a HashMap.
 */
package tellevia.strage_manager;

import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.types.AnyXMLTypeDefinition;
import tellevia.strage_manager.type_definition.types.BooleanTypeDefinition;
import tellevia.strage_manager.type_definition.types.DateTimeTypeDefinition;
import tellevia.strage_manager.type_definition.types.FloatTypeDefinition;
import tellevia.strage_manager.type_definition.types.GeometryPropertyTypeDefinition;
import tellevia.strage_manager.type_definition.types.IntegerTypeDefinition;
import tellevia.strage_manager.type_definition.types.SequenceTypeDefinition;
import tellevia.strage_manager.type_definition.types.StringTypeDefinition;

import java.util.HashMap;
import java.util.Map;

public class TypeDictionary {
  /**
   * Holds one entry per TypeName, and a later registration replaces an earlier one. Access is not
   * synchronized.
   */
  private Map<TypeName, TypeDefinition> typeMap
    = new HashMap<TypeName, TypeDefinition>();

  public TypeDictionary() {
    registerBuiltinType();
  }

  /**
   * Many schema names share one definition class. double, float and decimal all use
   * FloatTypeDefinition; every sized, signed and unsigned integer variant uses
   * IntegerTypeDefinition; anyURI, base64Binary and language are stored as strings. Each call
   * creates a fresh definition object, so no two entries share an instance.
   */
  private void registerBuiltinType() {
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "string"),
                 new StringTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "integer"),
                 new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "double"),
                 new FloatTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "float"),
                 new FloatTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "decimal"),
                 new FloatTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "boolean"),
                 new BooleanTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "dateTime"),
                 new DateTimeTypeDefinition());
    // GML time positions are handled the same way as XML Schema dateTime values.
    registerType(
        new TypeName("http://www.opengis.net/gml", "TimePositionType"),
        new DateTimeTypeDefinition());
    // AbstractFeatureType is treated as a plain sequence type.
    registerType(new TypeName("http://www.opengis.net/gml",
                              "AbstractFeatureType"),
                              new SequenceTypeDefinition());
    registerType(new TypeName("http://www.opengis.net/gml",
                              "GeometryPropertyType"),
                              new GeometryPropertyTypeDefinition());
    // Both capitalizations of the geometry property type name are registered, so either spelling
    // resolves to the geometry definition.
    registerType(new TypeName("http://www.opengis.net/gml",
                              "geometryPropertyType"),
                              new GeometryPropertyTypeDefinition());

    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "byte"),
                 new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "int"),
                 new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "short"),
                 new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema", "long"),
                 new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "negativeInteger"),
                              new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "positiveInteger"),
                              new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "nonNegativeInteger"),
                              new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "nonPositiveInteger"),
                              new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "unsignedByte"),
                              new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "unsignedShort"),
                              new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "unsignedInt"),
                              new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "unsignedLong"),
                              new IntegerTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "anyURI"),
                              new StringTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "base64Binary"),
                              new StringTypeDefinition());
    registerType(new TypeName("http://www.w3.org/2001/XMLSchema",
                              "language"),
                              new StringTypeDefinition());

    // The anyXML type lives in the same misp namespace that XMLSchemaParseAndRegister reads the
    // schema id from.
    registerType(new TypeName("http://www.infosharp.org/misp",
                              "anyXML"),
                              new AnyXMLTypeDefinition());
  }

  /**
   * Logs every registration to standard error, including the built-ins added at construction, then
   * stores the entry. An existing definition under the same name is overwritten without warning.
   */
  public void registerType(TypeName typeName, TypeDefinition typeDefinition) {
    System.err.println("TypeDictionary.registerType: [" + typeName + "]: "
                       + "[" + typeDefinition + "]");
    typeMap.put(typeName, typeDefinition);
  }

  /**
   * Returns null for a name that was never registered, so callers must check the result before
   * using it.
   */
  public TypeDefinition getType(TypeName typeName) {
    return typeMap.get(typeName);
  }

  /**
   * Dumps the map's size and all entries to standard error. The order follows HashMap iteration,
   * not the order of registration.
   */
  public void debugPrint() {
    System.err.println("TypeDictionary: size = " + typeMap.size());
    for (Map.Entry<TypeName, TypeDefinition> e: typeMap.entrySet()) {
      System.err.println("[" + e.getKey() + "]: [" + e.getValue() + "]");
    }
  }
}
