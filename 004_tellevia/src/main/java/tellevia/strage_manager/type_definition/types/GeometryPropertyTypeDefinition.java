/*
 * Stores a GML geometry property in one geometry column and rebuilds the GML from the text read
 * back. createInstance takes the property element's single child element, parses it as GML,
 * converts it to WKT, and puts the WKT into the one column. convertToXMLElement splits the WKT
 * read from that column into a kind and a coordinate list. It then emits a gml:Point,
 * gml:LineString or gml:Polygon that holds a gml:coordinates element. Each direction consumes
 * exactly one column and one element.
 */
package tellevia.strage_manager.type_definition.types;

import tellevia.geometry.Geometry;
import tellevia.geometry.GeometryException;
import tellevia.geometry.GeometryFormatConverter;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.util.Pair;
import tellevia.xml.SimpleXPath;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * gml:GeometryPropertyType: one gml:Point, gml:LineString, gml:Polygon or gml:Box child, stored in
 * a geometry column (written as WKT through GeomFromText, read back through AsText).
 */
public class GeometryPropertyTypeDefinition extends TypeDefinition {

    private static final String GML_NAMESPACE = "http://www.opengis.net/gml";

    public GeometryPropertyTypeDefinition() {
        // The content is complex XML held in a single column. getSingleSQLDataType is still null,
        // so the column comes from getCompositeSQLDataType.
        super(true, false);
    }

    /**
     * The geometry column of a property, from its short XPath.
     */
    public static String convertShortXPathToColumnName(String shortXPath) {
        // Returns the short XPath unchanged, so the geometry column keeps the usual column name.
        return shortXPath;
    }

    @Override
    public SQLDataType getSingleSQLDataType() {
        return null;
    }

    @Override
    public List<TableColumnDefinition> getCompositeSQLDataType(StrageManager strage, SimpleXPath path)
        throws TypeException {
        String columnName = getColumnName(strage, path);
        // The top-level name for a null path is left as it is. Every other name goes through
        // convertShortXPathToColumnName.
        if (path != null) {
            columnName = convertShortXPathToColumnName(columnName);
        }
        List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
        ret.add(new TableColumnDefinition(columnName, new SQLDataType("geometry", "AsText", Geometry.class)));
        return ret;
    }

    @Override
    public Pair<TypedInstance, Integer> createInstance(Element element,
                                                       ElementName topLevelElement,
                                                       SimpleXPath path,
                                                       StrageManager strage,
                                                       int elementIndex)
        throws TypeException {
        String wkt;
        try {
            // The property element must have exactly one child element, which holds the geometry.
            // Both XML and geometry parse errors surface as TypeException.
            wkt = GeometryFormatConverter.convertGeometryToWKTString(
                GeometryFormatConverter.parseFromGMLElement(ElementUtil.getSingleChildElement(element)));
        } catch (XMLParseErrorException e) {
            throw new TypeException(e);
        } catch (GeometryException e) {
            throw new TypeException(e);
        }
        // One column is filled and the property element counts as one consumed node.
        return createInstanceOfValues(element, path, strage, Collections.singletonList(wkt), elementIndex);
    }

    /**
     * Writes the WKT of the column (POINT, LINESTRING or POLYGON) as the GML geometry.
     */
    @Override
    public int convertToXMLElement(Element element, Document doc, StrageManager strage,
                                   List<TableColumn> columns, int index, long id)
        throws TypeException {
        // Trimmed so that surrounding spaces do not end up in the kind.
        String wkt = columns.get(index).getValue().trim();
        int open = wkt.indexOf('(');
        if (open < 0) {
            throw new TypeException("unexpected geometry [" + wkt + "]");
        }
        // The kind is whatever comes before the first parenthesis, upper-cased so that "point (1
        // 2)" also matches. Example: "POLYGON((0 0, 1 0, 1 1, 0 0))" loses its parentheses, giving
        // "0 0, 1 0, 1 1, 0 0". The commas then become ";" ("0 0;1 0;1 1;0 0") and the spaces
        // become "," ("0,0;1,0;1,1;0,0"). Finally ";" becomes a space, giving "0,0 1,0 1,1 0,0".
        String kind = wkt.substring(0, open).trim().toUpperCase();
        // "x y,x y" in WKT is "x,y x,y" in gml:coordinates
        String coordinates = wkt.substring(open).replaceAll("[()]", "").trim()
            .replaceAll("\\s*,\\s*", ";").replaceAll("\\s+", ",").replace(';', ' ');
        Element geometry;
        Element parent;
        // parent is where gml:coordinates will be attached. For a point or a line string, that is
        // the geometry element itself.
        if (kind.equals("POINT")) {
            geometry = parent = doc.createElementNS(GML_NAMESPACE, "gml:Point");
        } else if (kind.equals("LINESTRING")) {
            geometry = parent = doc.createElementNS(GML_NAMESPACE, "gml:LineString");
        } else if (kind.equals("POLYGON")) {
            // A polygon nests gml:outerBoundaryIs and gml:LinearRing, and its coordinates go into
            // the ring.
            geometry = doc.createElementNS(GML_NAMESPACE, "gml:Polygon");
            Element outer = doc.createElementNS(GML_NAMESPACE, "gml:outerBoundaryIs");
            parent = doc.createElementNS(GML_NAMESPACE, "gml:LinearRing");
            geometry.appendChild(outer);
            outer.appendChild(parent);
        } else {
            // Any other kind, for example MULTIPOINT, is refused before anything is appended to
            // element.
            throw new TypeException("unsupported geometry [" + wkt + "]");
        }
        Element coordinatesElement = doc.createElementNS(GML_NAMESPACE, "gml:coordinates");
        coordinatesElement.appendChild(doc.createTextNode(coordinates));
        parent.appendChild(coordinatesElement);
        // The geometry is attached only once it is complete, and exactly one column has been
        // consumed.
        element.appendChild(geometry);
        return index + 1;
    }
}
