/*
 * Builds the SQL text for spatial filters: the filter name picks an SQL function, the PropertyName
 * child becomes a column through the short XPath, and the GML geometry child is re-encoded as WKT.
 * The whole expression is built once in the constructor and getSQLExpression only returns it, so
 * all parse errors come from construction.
 */
package tellevia.wfs.filter.predicates;

import tellevia.geometry.Geometry;
import tellevia.geometry.GeometryException;
import tellevia.geometry.GeometryFormatConverter;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.types.GeometryPropertyTypeDefinition;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.wfs.filter.PropertyPathConverter;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class GeometryPredicateDescription extends PredicateDescription {
    
    
    
    private String sqlFunction   = null;
    private String sqlExpression = null;
    
    /**
     * Shared static table filled once at class load; isAcceptablePredicate and the constructor
     * read the same keys, so a name that passes the check always finds its function. BBox is the
     * one entry whose SQL name is not the filter name in capitals.
     */
    private static Map<String, String> operatorMap = new HashMap<String, String>();
    static { 
        operatorMap.put("BBox"     , "MBRIntersects");
        operatorMap.put("Contains" , "CONTAINS");
        operatorMap.put("Crosses"  , "CROSSES");
        operatorMap.put("Disjoint" , "DISJOINT");
        operatorMap.put("Equals"   , "EQUALS");
        operatorMap.put("Intersects", "INTERSECTS");
        operatorMap.put("Overlaps" , "OVERLAPS");
        operatorMap.put("Touches"  , "TOUCHES");
        operatorMap.put("Within"   , "WITHIN");
    };
    
    public static boolean isAcceptablePredicate (String localName) {
        return operatorMap.containsKey(localName);
    }
    
    public GeometryPredicateDescription (Element element, TypeDefinition type, StrageManager strage) throws XMLParseErrorException {
        super(strage, type);
        
        // The null check matters only when the constructor is called directly with a name outside
        // the table.
        this.sqlFunction = operatorMap.get(element.getLocalName());
        if (this.sqlFunction == null) {
            throw new XMLParseErrorException("cannot handle filter \"" + element.getLocalName() + "\"");
        }
        
        this.sqlExpression = this.parseGeometryPropertyComparation(element);
    }

    
    
    @Override
    public String getSQLExpression() {
        return this.sqlExpression;
    }
    
    private String parseGeometryPropertyComparation (Element comp) throws XMLParseErrorException {
        List<Element> childElements = ElementUtil.getChildElements(comp);
        
        // Children are positional: the first must be PropertyName in the misp namespace, and the
        // second is handed to the GML parser without a name check.
        if (childElements.size() != 2) {
            throw new XMLParseErrorException("filter \"" + comp.getLocalName() + "\"" + " has invalid number of child elements," + " expected was 2");
        }
        
        Element propertyNameElement = childElements.get(0);
        Element geometryElement = childElements.get(1);
        
        if (!propertyNameElement.getLocalName().equals("PropertyName")
                || !"http://www.infosharp.org/misp".equals(propertyNameElement.getNamespaceURI())) {
            throw new XMLParseErrorException(
                    "unexpected \"" + propertyNameElement.getLocalName() + "\""
                    + " in namespace " + propertyNameElement.getNamespaceURI() + ","
                    + " expected was \"PropertyName\""
                    + " in namespace " + "http://www.infosharp.org/misp"
                    );
        }
        String shortXPath = PropertyPathConverter.convertPropertyElementToShortXPath(propertyNameElement, this.getStrage());
        
        Geometry geometry;
        try {
            geometry = GeometryFormatConverter.parseFromGMLElement(geometryElement);
        } catch (GeometryException e) {
            // Geometry errors are rewrapped so callers see one exception type, with the cause
            // kept.
            throw new XMLParseErrorException(e.getMessage(), e);
        }
        
        // For Intersects on a path whose column name is c, this gives
        // INTERSECTS(`c`,GeomFromText('<WKT of the geometry>')) with no spaces.
        return this.sqlFunction
                + "("
                + "`" + GeometryPropertyTypeDefinition.convertShortXPathToColumnName(shortXPath) + "`"
                + ","
                + "GeomFromText('" + GeometryFormatConverter.convertGeometryToWKTString(geometry) + "')"
                + ")";
    }

}
