/*
 * Converts between GML geometry markup, an internal Point/LineString/Polygon model and WKT text.
 * parseFromGMLElement is the entry point for DOM input. It checks the GML namespace, picks a
 * parser by the element's local name, and pulls the coordinates text out of the expected child
 * elements. It then hands that text to the matching parseGML* method and copies any srsName
 * attribute onto the result. The parseGML* methods share one tuple format, whitespace-separated
 * "x,y" pairs, and parseGMLPoint does the per-tuple work for all of them. The convert*ToWKTString
 * methods go the other way and write the stored points as WKT.
 */
package tellevia.geometry;

import tellevia.strage_manager.type_definition.ElementName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

// クラスGeometryFormatConverterは、幾何構造の形式を
// 変換するためのクラスです。
public class GeometryFormatConverter {
    /**
     * Private so the class is used only through its static methods.
     */
    private GeometryFormatConverter() {
    }
    
    // メソッドparseGMLPointは、GMLのcoodinates要素のテキスト形式で
    // 表された文字列からPointオブジェクトを生成します。
    // もし、coodinatesStringで渡された文字列が命名のフォーマットの
    // ルールに従っていなかった場合、例外GeometryExceptionがスローされます。
    public static Point parseGMLPoint(String coordinatesString) throws GeometryException {
        // Trims the tuple and splits it on commas; only the first two values are used, so
        // "1.5,2,7" gives Point(1.5, 2.0) and the third value is ignored. A string with no comma,
        // including an empty one, yields fewer than two values and is rejected.
        String[] values = coordinatesString.trim().split(",");
        if (values.length < 2) {
            throw new GeometryException("expected at least 2 values: \"" + coordinatesString + "\"");
        }
        double x;
        try {
            // A value that Double.parseDouble cannot read is reported by its own text, without the
            // surrounding tuple.
            x = Double.parseDouble(values[0]);
        } catch (NumberFormatException e) {
            throw new GeometryException("\"" + values[0] + "\"" + " is not a valid number");
        }
        double y;
        try {
            y = Double.parseDouble(values[1]);
        } catch (NumberFormatException e) {
            throw new GeometryException("\"" + values[1] + "\"" + " is not a valid number");
        }
        return new Point(x, y);
    }
    
    // メソッドparseGMLLineStringは、GMLのcoodinates要素のテキスト形式で
    // 表された文字列からLineStringオブジェクトを生成します。
    // もし、coodinatesStringで渡された文字列が命名のフォーマットの
    // ルールに従っていなかった場合、例外GeometryExceptionがスローされます。
    public static LineString parseGMLLineString(String coordinatesString)
        throws GeometryException {
        LineString ret = new LineString();
        // Tuples are separated by runs of spaces, tabs or line breaks, so "0,0  1,1\n2,2" gives
        // three points in that order. An empty or blank string still yields one empty token, which
        // parseGMLPoint rejects, so a LineString is returned only with at least one point.
        String[] points = coordinatesString.trim().split("[ \t\n\r]+");
        for (String pointString: points) {
            try {
                ret.add(parseGMLPoint(pointString));
            } catch (GeometryException e) {
                // The exception from the failing tuple passes on unchanged, so its message names
                // only that tuple or value.
                throw e;
            }
        }
        return ret;
    }

    // メソッドparseGMLPolygonは、GMLのcoodinates要素のテキスト形式で
    // 表された文字列からPolygonオブジェクトを生成します。
    // もし、coodinatesStringで渡された文字列が命名のフォーマットの
    // ルールに従っていなかった場合、例外GeometryExceptionがスローされます。
    public static Polygon parseGMLPolygon(String coordinatesString)
        throws GeometryException {
        Polygon ret = new Polygon();
        // Reads the ring with the same tuple format as parseGMLLineString; the first bad tuple
        // aborts the whole polygon.
        String[] points = coordinatesString.trim().split("[ \t\n\r]+");
        for (String pointString: points) {
            try {
                ret.add(parseGMLPoint(pointString));
            } catch (GeometryException e) {
                throw e;
            }
        }
        if (ret.getPoints().size() == 0) {
            throw new GeometryException("invalid Polygon format, no points"); 
        }
        // Closure is decided by Polygon.closed(); an open ring is rejected with the full
        // coordinates text in the message, since no single tuple is at fault.
        if (!ret.closed()) {
            throw new GeometryException("invalid Polygon format, Polygon not closed: [" + coordinatesString + "]"); 
        }
        return ret;
    }

    // メソッドparseGMLBoxは、GMLのcoodinates要素のテキスト形式で
    // 表された文字列から2点を頂点とする矩形を表すPolygonオブジェクトを生成します。
    // もし、coodinatesStringで渡された文字列が命名のフォーマットの
    // ルールに従っていなかった場合、例外GeometryExceptionがスローされます。
    public static Polygon parseGMLBox(String coordinatesString)
        throws GeometryException {
        // All tuples are parsed first, and only then is the count checked, so a bad number is
        // reported before a wrong count.
        String[] points = coordinatesString.trim().split("[ \t\n\r]+");
        List<Point> pointList = new ArrayList<Point>();
        for (String pointString: points) {
            try {
                pointList.add(parseGMLPoint(pointString));
            } catch (GeometryException e) {
                throw e;
            }
        }
        // A Box must list exactly two tuples; one or three tuples are rejected here.
        if (pointList.size() != 2) {
            throw new GeometryException("invalid Box format, 2 points expected"); 
        }
        Polygon ret = new Polygon();
        // The first tuple is taken as the minimum corner and the second as the maximum, without
        // comparing them.
        Point pMin = pointList.get(0);
        Point pMax = pointList.get(1);
        // Builds a closed ring of five points by walking the corners from the first tuple and back
        // to it; "0,0 2,3" gives (0,0), (2,0), (2,3), (0,3), (0,0).
        ret.add(new Point(pMin.getX(), pMin.getY()));
        ret.add(new Point(pMax.getX(), pMin.getY()));
        ret.add(new Point(pMax.getX(), pMax.getY()));
        ret.add(new Point(pMin.getX(), pMax.getY()));
        ret.add(new Point(pMin.getX(), pMin.getY()));
        return ret;
    }
    
    // メソッドconvertGeometryToWKTStringは、Geometryオブジェクト
    // に格納されたデータを凡例文字列(WKTString)形式に変換します。
    public static String convertGeometryToWKTString(Geometry geom) {
        // Dispatches on the runtime type; a null geom or any other Geometry type matches no branch
        // and yields null rather than an exception.
        if (geom instanceof Point) {
            return convertPointToWKTString((Point)geom);
        } else if (geom instanceof LineString) {
            return convertLineStringToWKTString((LineString)geom);
        } else if (geom instanceof Polygon) {
            return convertPolygonToWKTString((Polygon)geom);
        }
        return null;
    }

    // メソッドconvertPointToWKTStringは、Pointオブジェクト
    // に格納されたデータを凡例文字列(WKTString)形式に変換します。
    public static String convertPointToWKTString(Point point) {
        // Coordinates print through Java's double-to-string conversion, so Point(1, 2) becomes
        // "POINT(1.0 2.0)" and large values may appear in exponent form, such as 1.0E7.
        return "POINT(" + point.getX() + " " + point.getY() + ")";
    }

    // メソッドconvertLineStringToWKTStringは、LineStringオブジェクト
    // に格納されたデータを凡例文字列(WKTString)形式に変換します。
    public static String convertLineStringToWKTString(LineString lineString) {
        StringBuffer buf = new StringBuffer();
        buf.append("LINESTRING(");
        // Commas go only between points, with no space after them: two points give "LINESTRING(0.0
        // 0.0,1.0 1.0)", and no points give "LINESTRING()".
        boolean firstPoint = true;
        for (Point p: lineString.getPoints()) {
            if (!firstPoint) {
                buf.append(",");
            }
            buf.append(p.getX() + " " + p.getY());
            firstPoint = false;
        }
        buf.append(")");
        return buf.toString();
    }
    
    // メソッドconvertPolygonToWKTStringは、Polygonオブジェクト
    // に格納されたデータを凡例文字列(WKTString)形式に変換します。
    public static String convertPolygonToWKTString(Polygon polygon) {
        StringBuffer buf = new StringBuffer();
        // Writes a single ring, the outer boundary, inside WKT's double parentheses; points are
        // written as stored, so a closed ring repeats its first point at the end.
        buf.append("POLYGON((");
        boolean firstPoint = true;
        for (Point p: polygon.getPoints()) {
            if (!firstPoint) {
                buf.append(",");
            }
            buf.append(p.getX() + " " + p.getY());
            firstPoint = false;
        }
        buf.append("))");
        return buf.toString();
    }

    // メソッドparseFromGMLElementは、GMLの各種指定要素を表す
    // DOM Elementからこれらに対応するGeometryのサブクラスの
    // オブジェクトを生成します。対応するサブクラスとその指定要素は、
    // Point (<gml:Point>), LineString (<gml:LineString>),
    // Polygon (<gml:Polygon>), Box (<gml:Box>)となります。
    // 要素の読み取りに失敗した場合、GeometryExceptionがスローされます。
    public static Geometry parseFromGMLElement(Element geometryElement) throws GeometryException {
        // Built before any check so that the qualified element name can appear in error messages.
        ElementName geometryTypeElementName = new ElementName(geometryElement);
        // Only elements in the GML namespace are accepted; any other namespace, or none, fails
        // here before the local name is looked at.
        if (!"http://www.opengis.net/gml".equals(geometryElement.getNamespaceURI())) {
            throw new GeometryException("unexpected geometry type \"" + geometryTypeElementName + "\""); 
        }
        Element childElement;
        try {
            // The geometry element must yield one child element: the coordinates element for
            // Point, LineString and Box, or outerBoundaryIs for Polygon. XML parse failures are
            // rewrapped as GeometryException.
            childElement = ElementUtil.getSingleChildElement(geometryElement);
        } catch (XMLParseErrorException e) {
            throw new GeometryException(e.getMessage(), e); 
        }
        Geometry geom;
        try {
            String coordinatesString;
            if (geometryTypeElementName.getLocalName().equals("Point")) {
                coordinatesString = getCoordinatesString(childElement);
                geom = GeometryFormatConverter.parseGMLPoint(coordinatesString);
            } else if (geometryTypeElementName.getLocalName().equals("LineString")) {
                coordinatesString = getCoordinatesString(childElement);
                geom = GeometryFormatConverter.parseGMLLineString(coordinatesString);
            } else if (geometryTypeElementName.getLocalName().equals("Polygon")) {
                // Polygon coordinates sit two levels deeper, under outerBoundaryIs and LinearRing.
                coordinatesString = getPolygonCoordinatesString(childElement);
                geom = GeometryFormatConverter.parseGMLPolygon(coordinatesString);
            } else if (geometryTypeElementName.getLocalName().equals("Box")) {
                // A Box is read like the other coordinate-only types but comes back as a
                // five-point Polygon, so callers cannot tell it apart from a gml:Polygon.
                coordinatesString = getCoordinatesString(childElement);
                geom = GeometryFormatConverter.parseGMLBox(coordinatesString);
            } else {
                throw new GeometryException("unexpected geometry type \"" + geometryTypeElementName + "\""); 
            }
        } catch (GeometryException e) {
            // Every failure in this block, including the unknown-type case, is rewrapped with the
            // same message and the original as its cause.
            throw new GeometryException(e.getMessage(), e); 
        }
        // srsName is read as an attribute with no namespace; when it is absent, the geometry keeps
        // a null srsName.
        if (geometryElement.hasAttributeNS(null, "srsName")) {
            geom.setSrsName(geometryElement.getAttributeNS(null, "srsName"));
        }
        return geom;
    }
    
    /**
     * Requires the element itself to be gml:coordinates and returns the whole text of its child
     * nodes, which the parseGML* methods then trim and split.
     */
    private static String getCoordinatesString(Element element) throws GeometryException {
        if (!"http://www.opengis.net/gml".equals(element.getNamespaceURI())
            || !element.getLocalName().equals("coordinates")) {
            throw new GeometryException("unexpected element \"" + element.getLocalName() 
                + "\" in namespace " + element.getNamespaceURI()
                + ", expexted was " + "\"coordinates\" element in namespace " + "http://www.opengis.net/gml"); 
        }
        return ElementUtil.getChildNodesWholeText(element);
    }
    
    /**
     * Walks from outerBoundaryIs to its LinearRing child and then to that ring's coordinates
     * child, checking the GML namespace and local name at each level; only the outer boundary is
     * read.
     */
    private static String getPolygonCoordinatesString(Element element) throws GeometryException {
        Element linearRingElement, coordinatesElement;
        try {
            if (!"http://www.opengis.net/gml".equals(element.getNamespaceURI()) ||
                !element.getLocalName().equals("outerBoundaryIs")) {
                // This GeometryException is not caught by the XMLParseErrorException handler
                // below, so it leaves the method unchanged.
                throw new GeometryException("unexpected element \"" + element.getLocalName()
                    + "\" in namespace " + element.getNamespaceURI()
                    + ", expexted was " + "\"outerBoundaryIs\" element in namespace " 
                    + "http://www.opengis.net/gml"); 
            }
            linearRingElement = ElementUtil.getSingleChildElement(element);
            // The names of the visited elements are written to standard error on each call.
            System.err.println("linearRingElement = " + linearRingElement.getLocalName());
            if (!"http://www.opengis.net/gml".equals(linearRingElement.getNamespaceURI()) ||
                    !linearRingElement.getLocalName().equals("LinearRing")) {
                    throw new GeometryException("unexpected element \"" + linearRingElement.getLocalName()
                        + "\" in namespace " + linearRingElement.getNamespaceURI()
                        + ", expexted was " + "\"LinearRing\" element in namespace " 
                        + "http://www.opengis.net/gml"); 
                }
            coordinatesElement = ElementUtil.getSingleChildElement(linearRingElement);
            System.err.println("coordinatesElement = " + coordinatesElement.getLocalName());
        } catch (XMLParseErrorException e) {
            throw new GeometryException(e.getMessage(), e); 
        }
        if (!"http://www.opengis.net/gml".equals(coordinatesElement.getNamespaceURI())
            || !coordinatesElement.getLocalName().equals("coordinates")) {
            throw new GeometryException("unexpected element \"" + coordinatesElement.getLocalName()
                + "\" in namespace " + coordinatesElement.getNamespaceURI()
                + ", expexted was " + "\"coordinates\" element in namespace " 
                + "http://www.opengis.net/gml"); 
        }
        return ElementUtil.getChildNodesWholeText(coordinatesElement);
    }
}
