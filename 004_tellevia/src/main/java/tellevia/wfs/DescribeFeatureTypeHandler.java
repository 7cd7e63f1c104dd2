/*
 * Handles a DescribeFeatureType request read through SAX and writes the matching schema documents
 * as the response. The start, character and end callbacks collect the text of each TypeName child
 * of the root as a namespace-qualified name. The readingTypeName flag and typeNameBuffer track the
 * element that is currently open. At end of document the handler asks the storage manager for each
 * type's schemas and prints them inside a DescribeFeatureTypeResponse element. Every error is
 * reported by writing a SOAP fault to the output stream and then throwing the SAXParseException.
 */
package tellevia.wfs;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.xml.UniversalName;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.XSAXDefaultHandler;
import tellevia.xml.util.XMLFormatConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class DescribeFeatureTypeHandler extends XSAXDefaultHandler {
	private StrageManager strage;
	private List<UniversalName> typeList;
	private boolean readingTypeName;
	private StringBuilder typeNameBuffer;

	public DescribeFeatureTypeHandler(OutputStream out, XMLReader parser,
									  boolean isTopLevelHandler,
									  StrageManager strage) {
		super(out, parser, isTopLevelHandler);
		this.strage = strage;
		typeList = new ArrayList<UniversalName>();
		readingTypeName = false;
		typeNameBuffer = null;
	}

	public void xStartElement(String uri, String localName, String qName,
							  Attributes attrs) throws SAXException {
		// Level 1 must be misp:DescribeFeatureType and level 2 must be misp:TypeName; anything
		// else becomes a fault. The namespace exception is built up front so that both levels can
		// share it.
		assert super.getCurrentLevel() == 1 || super.getCurrentLevel() == 2;

		XMLTag t = new XMLTag(uri, localName);
		//名前空間が正しいかチェックするための便宜
		SAXParseException mispNamespaceException =
			new SAXParseException(t.getLocalName() + " tag " +
								   "should be in namespace " +
								   "http://www.infosharp.org/misp",
								   super.getLocator());

		if(super.getCurrentLevel() == 1) {
			if(!t.getURI().equals("http://www.infosharp.org/misp"))
				throwError(mispNamespaceException);
			if(!t.getLocalName().equals("DescribeFeatureType"))
				throwError(new SAXParseException("unknown tag " +
												  t.getLocalName() + ".",
												  super.getLocator()));
		}
		else if(super.getCurrentLevel() == 2) {
			if(!t.getURI().equals("http://www.infosharp.org/misp"))
				throwError(mispNamespaceException);
			if(!t.getLocalName().equals("TypeName"))
				throwError(new SAXParseException("unexpected tag \"" +
												  t.getLocalName() +
												  "\" found, " +
												  "TypeName tag expected.",
												  super.getLocator()));
			// Text is gathered from here until the next end tag, because a SAX parser may split
			// one text node across several xCharacters calls.
			readingTypeName = true;
			typeNameBuffer = new StringBuilder();
		}
	}

	public void xCharacters(char[] str, int offset, int length)
		throws SAXException {
		if(readingTypeName)
			typeNameBuffer.append(str, offset, length);
	}

	public void xEndElement(String uri, String localName, String qName)
		throws SAXException {
		if(readingTypeName) {
			// A name that convertQNameStringToUniversalName rejects becomes a fault quoting the
			// raw text. Duplicate TypeName entries are all kept, so their schemas print once for
			// each entry.
			try {
				typeList.
					add(super.convertQNameStringToUniversalName(typeNameBuffer.toString()));
			}
			catch(SAXException e) {
				throwError(new SAXParseException("type definition of \"" +
												  typeNameBuffer.toString() +
												  "\" not found" + ": " +
												  e.getMessage(),
												  super.getLocator()));
			}
			// Because the flag is reset here, the root element's end tag adds nothing.
			readingTypeName = false;
			typeNameBuffer = null;
		}
	}

	/**
	 * All schema lookups finish before the opening response tag is written, so an unknown type
	 * yields only the fault document.
	 */
	public void xEndDocument() throws SAXException {
		List<String> allSchemas = new ArrayList<String>();
		// Each type is printed with its own schemas.
		List<List<String>> schemasOfTypes = new ArrayList<List<String>>();
		for(UniversalName typeName : typeList) {
			try {
				List<String> schemas =
					strage.getSchemasOfElement(new ElementName(typeName));
				allSchemas.addAll(schemas);
				// schemasOfTypes stays index-aligned with typeList, and the printing loop depends
				// on that.
				schemasOfTypes.add(schemas);
			}
			catch(StrageException e) {
				throwError(new SAXParseException("type definition of " +
												  typeName + " not found",
												  super.getLocator()));
			}
		}

		PrintWriter out = super.getPrintWriter();
		out.println("<misp:DescribeFeatureTypeResponse " +
						"xmlns:misp=\"http://www.infosharp.org/misp\">");
		// Pushes the opening tag through the writer and then through the underlying byte stream
		// before the schema bodies follow.
		out.flush();
		try {
			getOutputStream().flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new SAXException(e);
		}
		for(int i = 0; i < typeList.size(); i++) {
			UniversalName typeName = typeList.get(i);
			for(String s : schemasOfTypes.get(i)) {
				out.println();
				out.println("<!-- ========== " + typeName.getLocalName() +
							 " in namespace " + typeName.getNamespace() +
							 "'s" + " definition" +
							 " ========== -->");
				try {
					XMLFormatConverter.
						printTextWithoutXMLDeclaration(new StringReader(s),
													   out);
				}
				catch(TransformerException e) {
					// A schema that fails to convert is printed as a stack trace and skipped, and
					// the response continues.
					e.printStackTrace();
				}
			}
		}
		// allSchemas only decides whether a blank line comes before the closing tag. It is
		// non-empty when at least one type had a schema.
		if(allSchemas.size() != 0)
			out.println();
		out.println("</misp:DescribeFeatureTypeResponse>");
		out.flush();
	}

	/**
	 * Writes the fault document to the output stream first, then rethrows so that the SAX parse
	 * stops.
	 */
	public void throwError(SAXParseException e)
		throws SAXException {
		new SOAPFaultDocumentBuilder(e).print(getOutputStream());
		throw e;
	}
}
