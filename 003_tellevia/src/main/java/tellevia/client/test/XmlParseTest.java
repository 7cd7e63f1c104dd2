/*
 * Parses an XML Schema file with Xerces. For each child element in the content model of the global
 * element Building, it prints the namespace of that child's type definition. The schema is read
 * through a DOM Level 3 LSInput wrapping a file stream and handed to XMLSchemaLoader, which gives
 * an XSModel whose element declarations are looked up by name. tearDown requests garbage
 * collection before JUnit's own teardown, and main launches the Swing test runner on this class.
 */
package tellevia.client.test;

import java.io.FileInputStream;

import junit.framework.TestCase;
import junit.swingui.TestRunner;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

/**
 * XMLパーステスト
 *
 */
public class XmlParseTest extends TestCase {

	public void testXmlParser() {
		
		try {
			FileInputStream fileIn =  new FileInputStream("./work/samples/randomcity2/building.xsd");
			//Construct a schema loader
			XMLSchemaLoader schemaLoader = new XMLSchemaLoader();

			DOMImplementationLS impl = new DOMImplementationImpl();
			LSInput xmlInput = impl.createLSInput(); 
			xmlInput.setByteStream(fileIn);


			XSModel schema = schemaLoader.load(xmlInput);
			XSNamedMap map = schema.getComponents(XSConstants.ELEMENT_DECLARATION);
			
			// The lookup uses no namespace. If the schema has no such element, obj is null and the
			// next line throws a NullPointerException, which the catch block prints.
			XSObject obj = map.itemByName(null, "Building");
			if (obj.getType() ==  XSConstants.ELEMENT_DECLARATION) {
				XSElementDeclaration el = (XSElementDeclaration)obj;
				XSTypeDefinition type = el.getTypeDefinition();
				
				if (type.getTypeCategory() == XSTypeDefinition.COMPLEX_TYPE) {
					XSComplexTypeDefinition complex = (XSComplexTypeDefinition) type;
					// Only element-only or mixed content has a particle to walk; simple or empty
					// content skips the loop.
					if (complex.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT || complex.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_MIXED) {
						XSParticle p = complex.getParticle();
						XSTerm term = p.getTerm();
						if (term.getType() == XSConstants.MODEL_GROUP) {
							XSModelGroup modelGroup  = (XSModelGroup) term; 
							
							XSObjectList list = modelGroup.getParticles();
							for(int i  = 0 ; i < list.getLength() ; i++) {
								// A member whose term is a wildcard or a nested model group fails
								// the cast below with a ClassCastException, which ends the loop
								// inside the catch.
								XSParticle p$ = (XSParticle)list.item(i);
								// the member's element declaration is the particle's term
								XSElementDeclaration dec = (XSElementDeclaration) p$.getTerm();
								XSTypeDefinition declare = dec.getTypeDefinition();
								String name = declare.getNamespace();
								System.out.println(name);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	protected void tearDown() throws Exception {
		System.gc();
		super.tearDown();
	}
	public static void main(String args[]) {
			TestRunner.run(XmlParseTest.class);
	 }

}
