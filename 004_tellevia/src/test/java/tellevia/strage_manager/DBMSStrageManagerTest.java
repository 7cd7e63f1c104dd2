/*
 * Runs DBMSStrageManager against a fresh database for each test. setUp connects through
 * LocalDatabase, registers road.xsd and parses the Road features out of roads.xml, and tearDown
 * closes the manager before dropping the database. The helpers build on one another: insert turns
 * a DOM Road into a typed instance and stores it, filter parses a predicate fragment against the
 * Road type, and select reads the stored Roads back as XML text, optionally narrowed by the
 * filter's SQL expression. The tests cover schema registration, round trips, filter selection and
 * rejection, deletion with restore, reloading types on a new connection, and value checks.
 */
package tellevia.strage_manager;

import tellevia.LocalDatabase;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.strage_manager.type_definition.TypedInstanceSet;
import tellevia.wfs.filter.FilterParser;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;
import tellevia.xml.util.XMLFormatConverter;
import tellevia.xml.util.XMLParseErrorException;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.w3c.dom.Element;

public class DBMSStrageManagerTest extends TestCase {
    /**
     * Every helper stores and queries under this element name, so its namespace must match the r
     * prefix that filter binds.
     */
    private static final ElementName ROAD = new ElementName("http://example.org/road", "Road");

    private LocalDatabase db;
    private DBMSStrageManager strage;
    private List<Element> roads;

    /**
     * The schema must be registered before any type lookup, and registerSchema receives the prefix
     * bindings declared on the schema's root element. The Road elements are the children of the
     * single child of the roads.xml root, and the tests address them by index 0 and 1.
     */
    protected void setUp() throws Exception {
        db = new LocalDatabase();
        strage = db.connect();
        Element schema = XMLFormatConverter.stringToDOMDocument(LocalDatabase.resource("road.xsd")).getDocumentElement();
        PrefixMap prefixMap = new PrefixMap();
        ElementUtil.addPrefixMappingToPrefixMap(prefixMap, schema);
        strage.registerSchema(schema, prefixMap);
        Element insert = ElementUtil.getSingleChildElement(
            XMLFormatConverter.stringToDOMDocument(LocalDatabase.resource("roads.xml")).getDocumentElement());
        roads = ElementUtil.getChildElements(insert);
    }

    /**
     * The manager is closed before the database is dropped.
     */
    protected void tearDown() throws Exception {
        strage.close();
        db.drop();
    }

    /**
     * The element is checked and converted by the registered Road type, and the first item
     * returned by createInstance is what gets stored.
     */
    private void insert(Element road) throws Exception {
        TypeDefinition type = strage.getElementTypeDefinition(ROAD);
        strage.insertElement(ROAD, type.createInstance(road, ROAD, null, strage, 0).getFirst());
    }

    private PredicateDescription filter(String predicate) throws Exception {
        // The fragment is wrapped in a Filter element that declares the misp, r and gml prefixes,
        // so predicates written in the tests can use those prefixes freely.
        Element filter = XMLFormatConverter.stringToDOMDocument(
            "<misp:Filter xmlns:misp='http://www.infosharp.org/misp' xmlns:r='http://example.org/road'"
            + " xmlns:gml='http://www.opengis.net/gml'>" + predicate + "</misp:Filter>").getDocumentElement();
        return FilterParser.parseFilter(filter, strage.getElementTypeDefinition(ROAD), strage, new PrefixMap());
    }

    private List<String> select(String predicate) throws Exception {
        // A null predicate passes a null expression, which in the tests returns every stored Road.
        // Otherwise the parsed filter's SQL expression narrows the rows.
        TypedInstanceSet set = strage.getTypedInstanceSet(ROAD, predicate == null ? null : filter(predicate).getSQLExpression());
        List<String> ret = new ArrayList<String>();
        TypedInstance obj;
        // Instances are read until getNextTypedInstance returns null, and each one is serialised
        // back to XML text.
        while ((obj = set.getNextTypedInstance()) != null) {
            ret.add(XMLFormatConverter.elementToString(obj.convertToXMLElement(ROAD, strage)));
        }
        set.close();
        return ret;
    }

    /**
     * Property and value are pasted in unescaped, so they must already be well-formed XML text.
     */
    private static String eq(String property, String value) {
        return "<misp:PropertyIsEqualTo><misp:PropertyName>" + property + "</misp:PropertyName>"
            + "<misp:Literal>" + value + "</misp:Literal></misp:PropertyIsEqualTo>";
    }

    public void testRegisterSchemaRecordsElementAndTypes() throws Exception {
        // Exactly one global element is listed. The alias name still gets a universal-name id even
        // though it is not in that list.
        assertEquals(1, strage.getElementList().size());
        assertEquals(ROAD, strage.getElementList().get(0));
        assertEquals("RoadType", strage.getElementTypeName(ROAD).getLocalName());
        assertNotNull(strage.getUniversalNameID(new ElementName("http://example.org/road", "alias")));
    }

    public void testStoredFeatureReadsBackAsXML() throws Exception {
        insert(roads.get(0));
        insert(roads.get(1));
        List<String> all = select(null);
        assertEquals(2, all.size());
        // Whitespace between tags is stripped so that the contains check does not depend on
        // formatting. The first row read back is Main Street, the first one inserted.
        String main = all.get(0).replaceAll(">\\s+<", "><");
        assertTrue(main, main.contains("<name>Main Street</name><code>MS</code><lanes>4</lanes><open>1</open>"
            + "<opened>2008-04-01T12:30:00Z</opened><size><width>10.5</width><length>200</length></size>"
            + "<asphalt>hot</asphalt><geometry><gml:LineString xmlns:gml=\"http://www.opengis.net/gml\">"
            + "<gml:coordinates>0,0 10,5</gml:coordinates></gml:LineString></geometry>"
            + "<alias>M1</alias><alias>High Street</alias><note><x:doc xmlns:x=\"urn:x\">hi</x:doc></note>"));
        String side = all.get(1).replaceAll(">\\s+<", "><");
        assertTrue(side, side.contains("<open>1</open>"));
        assertTrue(side, side.contains("<gravel>7</gravel><geometry><gml:Point"));
        assertTrue(side, side.contains("<gml:coordinates>30,40</gml:coordinates>"));
        // The second road has no alias, so no alias element may appear for it.
        assertFalse(side, side.contains("<alias>"));

        // Each repeated value has an id of its own.
        Connection c = DriverManager.getConnection("jdbc:mysql://localhost/" + db.name, "root", "");
        try {
            // Each table whose name contains a dollar sign is checked: its row count must equal
            // its count of distinct _id_ values.
            ResultSet tables = c.createStatement().executeQuery("SHOW TABLES LIKE '%$%'");
            while (tables.next()) {
                ResultSet ids = c.createStatement().executeQuery(
                    "SELECT COUNT(*), COUNT(DISTINCT _id_) FROM `" + tables.getString(1) + "`");
                ids.next();
                assertEquals(ids.getInt(1), ids.getInt(2));
            }
        } finally {
            c.close();
        }
    }

    /**
     * Main Street has code MS and 4 lanes, and Side Lane is selected by name. So Or matches both
     * roads, And matches neither, and Not excludes exactly one.
     */
    public void testFiltersSelectFeatures() throws Exception {
        insert(roads.get(0));
        insert(roads.get(1));
        assertEquals(1, select(eq("r:name", "Side Lane")).size());
        assertEquals(2, select("<misp:True/>").size());
        assertEquals(0, select("<misp:False/>").size());
        assertEquals(1, select("<misp:PropertyIsBetween><misp:PropertyName>r:lanes</misp:PropertyName>"
            + "<misp:LowerBoundary><misp:Literal>2</misp:Literal></misp:LowerBoundary>"
            + "<misp:UpperBoundary><misp:Literal>9</misp:Literal></misp:UpperBoundary></misp:PropertyIsBetween>").size());
        assertEquals(2, select("<misp:Or>" + eq("r:name", "Side Lane") + eq("r:code", "MS") + "</misp:Or>").size());
        assertEquals(0, select("<misp:And>" + eq("r:name", "Side Lane") + eq("r:code", "MS") + "</misp:And>").size());
        assertEquals(1, select("<misp:Not>" + eq("r:code", "MS") + "</misp:Not>").size());
        assertEquals(1, select("<misp:PropertyIsLessThan><misp:PropertyName>r:opened</misp:PropertyName>"
            + "<misp:Literal>2009-01-01T00:00:00Z</misp:Literal></misp:PropertyIsLessThan>").size());
        // The box from 20,20 to 50,50 contains the point 30,40 but not the line from 0,0 to 10,5,
        // so only Side Lane is selected.
        List<String> within = select("<misp:Within><misp:PropertyName>r:geometry</misp:PropertyName>"
            + "<gml:Box><gml:coordinates>20,20 50,50</gml:coordinates></gml:Box></misp:Within>");
        assertEquals(1, within.size());
        assertTrue(within.get(0).contains("Side Lane"));
    }

    public void testNestedPropertyFilter() throws Exception {
        insert(roads.get(0));
        insert(roads.get(1));
        // The path r:size/r:width reaches into the nested size element. Main Street's width of
        // 10.5 is greater than 5.
        List<String> wide = select("<misp:PropertyIsGreaterThan><misp:PropertyName>r:size/r:width</misp:PropertyName>"
            + "<misp:Literal>5</misp:Literal></misp:PropertyIsGreaterThan>");
        assertEquals(1, wide.size());
        assertTrue(wide.get(0).contains("Main Street"));
    }

    public void testBadFiltersAreRejected() throws Exception {
        // Each case pairs a bad predicate with a text its parse error must contain. r:width is not
        // a direct Road property, the unprefixed elements lie outside the filter namespace, and a
        // date without a time is not a dateTime.
        String[][] cases = {
            { eq("r:width", "3"), "property not found" },
            { "<PropertyIsEqualTo/>", "does not in namespace" },
            { "<misp:Within><misp:PropertyName>r:geometry</misp:PropertyName><Box/></misp:Within>", "unexpected geometry type" },
            { "<misp:PropertyIsLessThan><misp:PropertyName>r:opened</misp:PropertyName>"
              + "<misp:Literal>2009-01-01</misp:Literal></misp:PropertyIsLessThan>", "is not a valid dateTime value" },
        };
        for (String[] c : cases) {
            try {
                filter(c[0]);
                // fail throws an assertion error, not an XMLParseErrorException, so it escapes the
                // catch and the test fails whenever a bad filter parses.
                fail(c[0]);
            } catch (XMLParseErrorException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    public void testDeleteSoftHardAndRestore() throws Exception {
        insert(roads.get(0));
        insert(roads.get(1));
        // A delete with true can be undone: restoring with the same filter brings the SL road
        // back.
        strage.deleteElement(ROAD, filter(eq("r:code", "SL")), true);
        assertEquals(1, select(null).size());
        strage.restoreElement(ROAD, filter(eq("r:code", "SL")));
        assertEquals(2, select(null).size());
        // A delete with false cannot be undone: restoring everything afterwards still leaves one
        // road.
        strage.deleteElement(ROAD, filter(eq("r:code", "SL")), false);
        strage.restoreElement(ROAD, null);
        assertEquals(1, select(null).size());

        // the next row takes a new id; its repeated values must follow it
        insert(roads.get(0));
        // After the re-insert, both remaining rows are Main Street, and each must still carry its
        // own High Street alias.
        for (String road : select(null)) {
            assertTrue(road, road.contains("High Street"));
        }
    }

    public void testNewConnectionFindsRegisteredSchema() throws Exception {
        insert(roads.get(0));
        // a schema of types alone creates no table, whose DDL would commit the registration
        Element types = XMLFormatConverter.stringToDOMDocument(
            "<xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:misp='http://www.infosharp.org/misp'"
            + " targetNamespace='urn:sign' misp:id='sign'><xsd:complexType name='SignType'><xsd:sequence>"
            + "<xsd:element name='text' type='xsd:string'/></xsd:sequence></xsd:complexType></xsd:schema>").getDocumentElement();
        PrefixMap prefixMap = new PrefixMap();
        ElementUtil.addPrefixMappingToPrefixMap(prefixMap, types);
        strage.registerSchema(types, prefixMap);
        strage.close();
        // The type dictionary cache is static, so it is set with a null target. An empty
        // dictionary forces the next connection to load registrations from the database rather
        // than from memory.
        Field cache = DBMSStrageManager.class.getDeclaredField("typeDictionaryCache");
        cache.setAccessible(true);
        cache.set(null, new TypeDictionary());
        strage = db.connect();
        assertEquals(1, select(eq("r:name", "Main Street")).size());
        // The new connection still serves the stored Road and also knows the type-only SignType
        // schema registered before the close.
        assertNotNull(strage.getTypeDefinition(new TypeName("urn:sign", "SignType")));
    }

    public void testTypeChecksRejectBadValues() throws Exception {
        // Each case replaces a valid fragment of the first Road with a bad one and names the text
        // the TypeException must contain. The cases cover facets, formats, lowercase booleans, a
        // dateTime without Z, element order and too many repeats.
        String[][] cases = {
            { "<r:code>MS</r:code>", "<r:code>M</r:code>", "shorter than minLength" },
            { "<r:code>MS</r:code>", "<r:code>MSMSM</r:code>", "longer than maxLength" },
            { "<r:lanes>4</r:lanes>", "<r:lanes>four</r:lanes>", "not a valid integer" },
            { "<r:open>true</r:open>", "<r:open>TRUE</r:open>", "use lowercase" },
            { "<r:opened>2008-04-01T12:30:00Z</r:opened>", "<r:opened>yesterday</r:opened>", "not a valid dateTime" },
            { "<r:opened>2008-04-01T12:30:00Z</r:opened>", "<r:opened>2008-04-01T12:30:00</r:opened>", "not a valid dateTime" },
            { "<r:code>MS</r:code><r:lanes>4</r:lanes>", "<r:lanes>4</r:lanes><r:code>MS</r:code>", "unexpected element" },
            { "<r:alias>M1</r:alias>", "<r:alias>1</r:alias><r:alias>2</r:alias><r:alias>3</r:alias>", "too many" },
        };
        String road = LocalDatabase.resource("roads.xml").replaceAll(">\\s+<", "><");
        // The cut runs from the first Road start tag to the end of its closing tag. The 9 added is
        // the length of the closing tag "</r:Road>", so that tag is kept whole.
        road = road.substring(road.indexOf("<r:Road>"), road.indexOf("</r:Road>") + 9);
        TypeDefinition type = strage.getElementTypeDefinition(ROAD);
        for (String[] c : cases) {
            // This guards that the valid fragment is really present; otherwise the replace would
            // change nothing and the case would test the unaltered Road.
            assertTrue(c[0], road.contains(c[0]));
            Element bad = XMLFormatConverter.stringToDOMDocument(
                road.replace("<r:Road>", "<r:Road xmlns:r='http://example.org/road' xmlns:gml='http://www.opengis.net/gml'>")
                    .replace(c[0], c[1])).getDocumentElement();
            try {
                type.createInstance(bad, ROAD, null, strage, 0);
                fail(c[1]);
            } catch (TypeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
    }
}
