/*
 * Answers a GetFeature request by checking a fixed GetFeature, Query, Filter nesting of tags,
 * querying the storage manager and streaming the matching features as GML feature members. The
 * Query tag's typeName attribute fixes the requested element and its type definition. At the
 * Filter tag the handler creates a FilterHandler with that type and hands parsing to it, passing
 * itself so the filter's errors come back through notifyError. At end of document the tag checks
 * run, the end time is taken, and outputResult uses the filter's SQL expression to fetch and print
 * the instances. Errors become a SOAP fault on the output stream, followed by a thrown
 * SAXParseException.
 */
package tellevia.wfs;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.strage_manager.type_definition.TypedInstanceSet;
import tellevia.util.ISO8601DateFormat;
import tellevia.wfs.filter.FilterHandler;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.XSAXDefaultHandler;
import tellevia.xml.util.XMLFormatConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import javax.xml.transform.TransformerException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class GetFeatureHandler extends XSAXDefaultHandler implements
		SAXExceptionObserver {
	private StrageManager strage;
	/**
	 * Storage clock readings taken at the root start tag and at end of document. They become the
	 * ElapsedTime begin and end positions.
	 */
	private Date startTime, endTime;
	private ElementName specifiedElement;
	private TypeDefinition specifiedElementType;
	private boolean filterTagFound, queryTagFound;
	/**
	 * Counts the start tags that reach xStartElement; the end-of-document check requires exactly
	 * three.
	 */
	private long tagCount;
	private FilterHandler filter;

	public GetFeatureHandler(OutputStream out, XMLReader parser,
			boolean isTopLevelHandler, StrageManager strage) {
		super(out, parser, isTopLevelHandler);
		this.strage = strage;
		startTime = null;
		endTime = null;
		specifiedElement = null;
		specifiedElementType = null;
		queryTagFound = false;
		filterTagFound = false;
		tagCount = 0;
	}

	public void xStartElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		assert super.getCurrentLevel() == 1 || super.getCurrentLevel() == 2
				|| super.getCurrentLevel() == 3;

		XMLTag t = new XMLTag(uri, localName);
		tagCount++;
		//名前空間が正しいかチェックするための便宜
		SAXParseException mispNamespaceException = new SAXParseException(t
				.getLocalName()
				+ " tag "
				+ "should be in namespace " + "http://www.infosharp.org/misp",
				super.getLocator());

		if(super.getCurrentLevel() == 1) {
			if(!t.getURI().equals("http://www.infosharp.org/misp")) {
				throwError(mispNamespaceException);
				throw mispNamespaceException;
			}
			if(!t.getLocalName().equals("GetFeature"))
				throwError(new SAXParseException("unknown tag "
						+ t.getLocalName() + ".", super.getLocator()));
			try {
				// The begin time comes from storage, the same source as the end time, so both ends
				// of ElapsedTime share one clock.
				startTime = strage.getCurrentTime();
			}
			catch(StrageException e) {
				throwError(new SAXParseException(e.getMessage(), super
						.getLocator(), e));
			}
		}
		else if(super.getCurrentLevel() == 2) { //Query
			if(!t.getURI().equals("http://www.infosharp.org/misp")) {
				throwError(mispNamespaceException);
				throw mispNamespaceException;
			}
			if(!t.getLocalName().equals("Query"))
				throwError(new SAXParseException("unexpected tag \""
						+ t.getLocalName() + "\" found, "
						+ "Query tag expected.", super.getLocator()));
			queryTagFound = true;

			String typeNameString = null;
			// The attribute is looked up with an empty namespace URI, so only an unprefixed
			// typeName attribute is found.
			if((typeNameString = attrs.getValue("", "typeName")) == null)
				throwError(new SAXParseException("typeName attribute not found"
						+ " in " + t.getLocalName() + " tag.", super
						.getLocator()));
			try {
				specifiedElement = new ElementName(super
						.convertQNameStringToUniversalName(typeNameString));
			}
			catch(SAXException e) {
				throwError(new SAXParseException(e.getMessage(), super
						.getLocator()));
			}
			//要素のタイプを取得
			TypeName elementTypeName = null;
			// The name is resolved in three steps: element name, then type name, then type
			// definition. Each step has its own fault message.
			try {
				elementTypeName = strage.getElementTypeName(specifiedElement);
			}
			catch(StrageException e) {
				throwError(new SAXParseException(e.getMessage(), super
						.getLocator(), e));
			}
			// A null type name means the element is not registered in storage.
			if(elementTypeName == null)
				throwError(new SAXParseException("element "
						+ specifiedElement.getLocalName() + " in namespace "
						+ specifiedElement.getNamespace() + " not registerd",
						super.getLocator()));
			try {
				specifiedElementType = strage
						.getTypeDefinition(elementTypeName);
			}
			catch(StrageException e) {
				throwError(new SAXParseException("type of element "
						+ specifiedElement.getLocalName() + " in namespace "
						+ specifiedElement.getNamespace() + " not registerd",
						super.getLocator()));
			}
		}
		else if(super.getCurrentLevel() == 3) { //Filter
			if(!t.getURI().equals("http://www.infosharp.org/misp")) {
				throwError(mispNamespaceException);
				throw mispNamespaceException;
			}
			if(!t.getLocalName().equals("Filter")) {
				SAXParseException e = new SAXParseException("unexpected tag \""
						+ t.getLocalName() + "\" found, " + "Filter tag expected ."
						+ "", super.getLocator());
				throwError(e);
			}
			filterTagFound = true;
			// The type definition set at the Query tag is handed to the filter, and this handler
			// is passed as the observer that receives its errors.
			filter = new FilterHandler(super.getOutputStream(), super
					.getParser(), false, specifiedElementType, strage, this);
			super.setContentHandlerDelegator(filter, uri, localName, qName,
					attrs);
		}
	}

	public void xEndDocument() throws SAXException {
		// The checks run in a fixed order, so a document missing both Filter and Query reports the
		// Filter error first.
		if(!filterTagFound)
			throwError(new SAXParseException("Filter tag not found", super
					.getLocator()));
		if(!queryTagFound)
			throwError(new SAXParseException("Query tag not found", super
					.getLocator()));
		if(specifiedElement == null)
			throwError(new SAXParseException("element not specified", super
					.getLocator()));
		// The flags are already true, so a count of exactly three means GetFeature, Query and
		// Filter each appeared once.
		if(tagCount < 3)
			throwError(new SAXParseException("too few tags found", super
					.getLocator()));
		else if(tagCount > 3)
			throwError(new SAXParseException("too many tags found", super
					.getLocator()));
		try {
			// The end time is taken before the query runs, so ElapsedTime spans the request parse
			// and not the result streaming.
			endTime = strage.getCurrentTime();
		}
		catch(StrageException e) {
			throwError(new SAXParseException(e.getMessage(), super.getLocator(),
					e));
		}

		outputResult();
	}

	/**
	 * Writes the header and ElapsedTime first, then one featureMember per instance, then the
	 * closing tags.
	 */
	public void outputResult() throws SAXException {
		PrintWriter out = super.getPrintWriter();
		out.println("<misp:GetFeatureResponse "
				+ "xmlns:misp=\"http://www.infosharp.org/misp\" "
				+ "xmlns:gml=\"http://www.opengis.net/gml\">");
		out.println("  <misp:ElapsedTime>");
		// DateFormat.format(Date) output ends in +00:00, because this formatter always works in
		// UTC.
		out.println("    <gml:beginPosition>"
				+ new ISO8601DateFormat().format(startTime)
				+ "</gml:beginPosition>");
		out.println("    <gml:endPosition>"
				+ new ISO8601DateFormat().format(endTime)
				+ "</gml:endPosition>");
		out.println("  </misp:ElapsedTime>");
		out.println("  <misp:FeatureCollection>");
		// The writer is flushed and then the byte stream, because printElement writes straight to
		// the byte stream. Without this, the buffered header could land after the first feature.
		out.flush();
		try {
			getOutputStream().flush();
		}
		catch(IOException e) {
			e.printStackTrace();
			throw new SAXException(e);
		}
		TypedInstanceSet objectSet = null;
		try {
			// The filter built during parsing supplies the selection condition for the requested
			// element.
			objectSet = strage.getTypedInstanceSet(specifiedElement,
					filter.getSQLExpression());
		}
		catch(StrageException e) {
			throwError(new SAXParseException("Can't retrieve objects: "
					+ e.getMessage(), super.getLocator(), e));
		}

		try {
			TypedInstance obj = null;
			// Instances are pulled one at a time until getNextTypedInstance returns null, and each
			// is written as soon as it arrives.
			while((obj = objectSet.getNextTypedInstance()) != null) {
				out.println("    <gml:featureMember>");
				// For the same reason, the featureMember open tag must reach the stream before the
				// element's bytes.
				out.flush();
				getOutputStream().flush();
				try {
					XMLFormatConverter.printElement(obj.convertToXMLElement(
							specifiedElement, strage), getOutputStream());
				}
				catch(TransformerException te) {
					throwError(new SAXParseException(te.getMessage(), super
							.getLocator(), te));
				}
				out.println("    </gml:featureMember>");
				// Flushing after the close tag keeps it ahead of the next element's bytes.
				out.flush();
				getOutputStream().flush();
			}
		}
		catch(TypeException e) {
			throwError(new SAXParseException(e.getMessage(), super.getLocator(),
					e));
		}
		catch(IOException e) {
			e.printStackTrace();
			throw new SAXException(e);
		}
		finally {
			// The set is closed whether the loop ends normally or by an exception.
			try {
				if(objectSet != null)
					objectSet.close();
			}
			catch(TypeException e) {
				throwError(new SAXParseException(e.getMessage(), super
						.getLocator(), e));
			}
		}

		out.println("  </misp:FeatureCollection>");
		out.println("</misp:GetFeatureResponse>");
		out.flush();
	}

	/**
	 * FilterHandler errors arrive here and get the same fault-then-throw handling as this
	 * handler's own errors.
	 */
	public void notifyError(SAXParseException e) throws SAXException {
		throwError(e);
	}

	/**
	 * Writes the fault document to the shared output stream, then throws so that parsing stops.
	 */
	public void throwError(SAXParseException e) throws SAXException {
		new SOAPFaultDocumentBuilder(e).print(getOutputStream());
		throw e;
	}
}
