/*
 * Declares the abstract storage contract that schema registration, type and element lookup, and
 * element insert, delete, restore and update calls go through. Subclasses implement the abstract
 * methods, and the two concrete helpers are built only on other members, so they work with any
 * implementation. getShortXPathString maps each step of a path to its stored ID and joins the IDs
 * with a separator. getElementTypeDefinition resolves an element to its type name and then to the
 * type definition, wrapping each failure in a message that names what was missing.
 */
package tellevia.strage_manager;

import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.strage_manager.type_definition.TypedInstanceSet;
import tellevia.util.Pair;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;
import tellevia.xml.util.PrefixMap;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public abstract class StrageManager {
	/**
	 * Placed between consecutive IDs by getShortXPathString, never before the first ID or after
	 * the last.
	 */
	public static final String SHORT_XPATH_SEPARATOR = "$";

	public abstract void registerSchema(Element schemaDOMElement,
			PrefixMap prefixMap) throws StrageException;

	public abstract List<String> getSchemasOfElement(ElementName elementName)
			throws StrageException;

	public abstract void registerTypeDefinition(TypeName typeName,
			TypeDefinition typeDefinition, String schemaID,
			boolean cacheUpdateOnly) throws StrageException;

	public abstract TypeDefinition getTypeDefinition(TypeName typeName)
			throws StrageException;

	public abstract void registerElementDefinition(ElementName elementName,
			TypeName typeName, boolean cacheUpdateOnly) throws StrageException;

	public abstract TypeName getElementTypeName(ElementName elementName)
			throws StrageException;

	public abstract List<ElementName> getElementList() throws StrageException;

	public abstract void insertElement(UniversalName targetPath,
			TypedInstance element) throws StrageException;

	public abstract TypedInstanceSet getTypedInstanceSet(
			ElementName elementName, String serectKey) throws StrageException;

	public abstract void deleteElement(UniversalName targetPath,
			PredicateDescription pred, boolean soft) throws StrageException;

	public abstract void restoreElement(UniversalName targetPath,
			PredicateDescription pred) throws StrageException;

	public abstract void updateElement(UniversalName targetPath,
			List<Pair<SimpleXPath, String>> xpathList,
			PredicateDescription pred, boolean soft) throws StrageException;

	public abstract List<String> getSubTableValues(String tableName, long id)
			throws StrageException;

	public abstract void registerUniversalNameIfNotRegistrated(
			UniversalName name) throws StrageException;

	public abstract Date getCurrentTime() throws StrageException;

	public abstract String getUniversalNameID(UniversalName name)
			throws StrageException;

	/**
	 * Walks path.getList() in order and looks up each name's ID. For a path of two names whose IDs
	 * are 12 and 7 the result is 12$7, and an empty path gives an empty string.
	 */
	public String getShortXPathString(SimpleXPath path) throws StrageException {
		StringBuilder buf = new StringBuilder();
		for (UniversalName name : path.getList()) {
			try {
				// The separator is added only when the buffer already holds text, which keeps it
				// off the front of the result.
				if (buf.length() != 0) {
					buf.append(SHORT_XPATH_SEPARATOR);
				}
				String id = getUniversalNameID(name);
				// A name with no stored ID aborts the whole conversion, so no partial string is
				// ever returned.
				if (id == null) {
					throw new StrageException("Can't convert path ["
							+ path.toString() + "]");
				}
				buf.append(getUniversalNameID(name));
			} catch (StrageException e) {
				throw e;
			}
		}
		return buf.toString();
	}

	/**
	 * Two-step lookup: element name to type name, then type name to definition. Each step's
	 * StrageException is rewrapped with a message naming the missing element or type, and the
	 * original is kept as the cause.
	 */
	public TypeDefinition getElementTypeDefinition(ElementName elementName)
			throws StrageException {
		TypeName typeName;
		TypeDefinition definition;
		try {
			typeName = getElementTypeName(elementName);
		} catch (StrageException e) {
			throw new StrageException("type of element \""
					+ elementName.getLocalName() + "\" in namespace \""
					+ elementName.getNamespace() + "\" not found", e);
		}
		try {
			definition = getTypeDefinition(typeName);
		} catch (StrageException e) {
			throw new StrageException("type definition of type \""
					+ typeName.getLocalName() + "\" in namespace \""
					+ typeName.getNamespace() + "\" not found", e);
		}
		return definition;
	}

}
