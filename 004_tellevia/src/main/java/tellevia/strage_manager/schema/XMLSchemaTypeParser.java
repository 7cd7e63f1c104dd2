package tellevia.strage_manager.schema;

import tellevia.strage_manager.StrageException;
import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.types.AllTypeDefinition;
import tellevia.strage_manager.type_definition.types.ChoiceTypeDefinition;
import tellevia.strage_manager.type_definition.types.MultipleOccursElementTypeDefinition;
import tellevia.strage_manager.type_definition.types.SequenceTypeDefinition;
import tellevia.strage_manager.type_definition.types.StringTypeDefinition;
import tellevia.util.Pair;
import tellevia.xml.QName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This parses an XML Schema Type Definition written in XML Schema definition
 * language.
 *
 */
public class XMLSchemaTypeParser {

    private XMLSchemaTypeParser() {
        //avoid instanciation
    }

    /**
     * Parse an element of ComplexType or SimpleType.  This requires to know
     * a TargetNamespace of the document, a prefix mapping and a strage manager.
     *
     * A ComplexType declaration may not suuport:
     *  - any
     *  - group
     *
     * A SimpleType declaration may not support:
     *  - list
     *  - union
     *
     * @param e An element of ComplexType or SimpleType
     * @param targetNamespace a TargetNamespace of the document, it can be arbitrary if you can guarantee the
     *  tartgetNamespace is not used TypeDefinition
     * @param prefixMap A prefix mapping of the document
     * @param strage A StrageManager
     * @return a TypeDefinition
     * @throws XMLSchemaParserException if anything that this parser can't handle occurs
     */
    public static TypeDefinition parse(Element e, String targetNamespace, PrefixMap prefixMap, StrageManager strage)
            throws XMLSchemaParserException {
        // getNamespaceURI returns null for nodes from a DOM built without namespace awareness, and
        // then this equals call throws a NullPointerException. The same holds for every namespace
        // check below, so the input must come from a namespace-aware parse.
        if(!"http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
            throw new XMLSchemaParserException("element \"" + e.getLocalName() + "\" isn\'t a member of " +
                    "http://www.w3.org/2001/XMLSchema");
        }
        // Only these two forms are accepted at this entry point.
        if(e.getLocalName().equals("simpleType")) {
            return parseSimpleTypeOrContent(e, targetNamespace, prefixMap, strage);
        }else if(e.getLocalName().equals("complexType")) {
            // A complexType reached from here may carry attribute declarations after its content
            // model.
            return parseComplexTypeOrComplexContentExtension(e, true, targetNamespace, prefixMap, strage);
        }else {
            throw new XMLSchemaParserException("unexpected element \"" + e.getLocalName() + "\"");
        }
    }

    /**
     *  Parse SimpleType (written as per XMLSchema Definition Language).
     * This doesn't support:
     *  - list
     *  - union
     *
     * @param simpleTypeElement A "simpleType" element
     * @param targetNamespace A targetNamespace of this simpleType element
     *     (currently not used)
     * @param prefixMap A prefixMap of this simpleType element
     * @param strage A strage manager.  It's used to get base type from
     *  StrageManager.
     * @return A SimpleTypeDefinition
     * @throws XMLSchemaParserException if anything occurs
     */
    public static TypeDefinition parseSimpleTypeOrContent(Element simpleTypeElement, String targetNamespace,
            PrefixMap prefixMap, StrageManager strage) throws XMLSchemaParserException {
        TypeDefinition ret = null;
        List<Element> childs = ElementUtil.getChildElements(simpleTypeElement);

        Element child = null;

        for (Element e : childs) {
            if (!"http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                throw new XMLSchemaParserException("element \"" + e.getLocalName() + "\" isn\'t a member of " +
                        "http://www.w3.org/2001/XMLSchema");
            }

            if (e.getLocalName().equals("restriction")) {
                // Exactly one restriction is allowed; annotations may appear around it in any
                // number.
                if (child != null) {
                    throw new XMLSchemaParserException("too many childs found in \"" + simpleTypeElement.getLocalName() + "\"");
                }
                child = e;
            }else if (e.getLocalName().equals("annotation")) {
                checkAnnotation(e);
                continue;
            } else {
                throw new XMLSchemaParserException(e.getLocalName() + " in namespace " +
                        e.getNamespaceURI() + " is not a valid child of " + simpleTypeElement.getLocalName());
            }
        }
        // A simpleType holding only annotations, or no children at all, ends here.
        if (child == null) {
            throw new XMLSchemaParserException("unexpected empty child of \"" + simpleTypeElement.getLocalName());
        }

        if (!child.hasAttribute("base")) {
            throw new XMLSchemaParserException(child.getLocalName() + " in namespace " +
                    child.getNamespaceURI() + " must have \"base\" attribute");
        }

        String baseTypeQName = child.getAttribute("base");
        Pair<TypeName, TypeDefinition> type;
        try {
            type = getTypeDefinitionFromQNameString(baseTypeQName, prefixMap, strage);
        }catch(XMLSchemaParserException e) {
            throw e; //re-throw
        }
        TypeDefinition typeDefinition = type.getSecond();
        // A restriction here may only narrow a simple base; complex bases are refused.
        if (typeDefinition.isXMLComplexType()) {
            throw new XMLSchemaParserException("base type " + baseTypeQName + " is not a simpleType");
        }

        return appendSimpleTypeRestrictionToTypeDefinition(typeDefinition, child);
    }


    /**
     * Append the restriction facets to the base type.  The result is
     * a different instance (unless no restriction facets are appended.
     *
     * @param type Base type definition
     * @param restrictonElement A "restriction" element
     * @return A TypeDefinition that is a result of appending the restriction facets
     * @throws XMLSchemaParserException if anything occurs
     */
    public static TypeDefinition appendSimpleTypeRestrictionToTypeDefinition(TypeDefinition type, Element restrictonElement)
            throws XMLSchemaParserException {
        TypeDefinition result = type;
        for (Element r : ElementUtil.getChildElements(restrictonElement)) {
            if (!"http://www.w3.org/2001/XMLSchema".equals(r.getNamespaceURI())) {
                throw new XMLSchemaParserException(r.getLocalName() + " in namespace " + r.getNamespaceURI() +
                        " is not a schema element");
            }

            if (r.getLocalName().equals("maxLength") || r.getLocalName().equals("minLength")) {
                if (!r.hasAttribute("value")) {
                    throw new XMLSchemaParserException(r.getLocalName() + " in namespace " + r.getNamespaceURI() +
                            " does not have attribute" + " \"value\"");
                }
                String value = r.getAttribute("value");

                long limit;
                try {
                    // The value is decimal, so "010" gives 10. Values beyond the long range raise
                    // NumberFormatException and are reported as invalid.
                    limit = Long.parseLong(value);
                }catch(NumberFormatException e) {
                    throw new XMLSchemaParserException("\"" + value + "\"" + " is not a valid integer");
                }
                // Zero is allowed, and "-0" decodes to 0, so it passes too.
                if (limit < 0) {
                    throw new XMLSchemaParserException("\"" + value + "\"" + " is not a unsigned integer");
                }

                // Facets change only a StringTypeDefinition base. For any other base the value is
                // still checked, but the base is returned unchanged.
                if (type instanceof StringTypeDefinition) {
                    // Copy before setting so the definition held by the StrageManager is not
                    // changed here. Each facet copies the previous result, so minLength and
                    // maxLength given together both end up on the last copy.
                    result = ((StringTypeDefinition)result).deepCopy();
                    if (r.getLocalName().equals("minLength")) {
                        ((StringTypeDefinition)result).setMinLength(limit);
                    }else if (r.getLocalName().equals("maxLength")) {
                        ((StringTypeDefinition)result).setMaxLength(limit);
                    }
                }

            } else if (r.getLocalName().equals("enumeration")) {
                if (!r.hasAttribute("value")) {
                    throw new XMLSchemaParserException(r.getLocalName() + " in namespace " + r.getNamespaceURI() +
                            " does not have attribute" + " \"value\"");
                }
                String value = r.getAttribute("value");

                if (type instanceof StringTypeDefinition) {
                    result = ((StringTypeDefinition)result).deepCopy();
                    ((StringTypeDefinition)result).addEnumeration(value);
                }

            }else if (r.getLocalName().equals("annotation")) {
                checkAnnotation(r);
                continue;
            }else {
                // Other facets from the schema namespace, such as pattern, are accepted and
                // ignored.
                continue;
            }
        }

        // If no facet was applied, this is the very instance passed in, so callers must not change
        // it.
        return result;
    }


    /**
     * Parse complexType element (written as per XMLSchema Definition Language).
     * This doesn't support:
     *  - any
     *  - group
     *
     * @param complexTypeElement an element "complexType"
     * @param allowExtraAttributes whether complexType element can have children
     *     element other than "sequence", "all", "simpleContent", "complexContent"
     *     and "choice"
     * @param targetNamespace a targetNamespace of the element
     * @param prefixMap a prefix mapping of the element
     * @param strage a StrageManager
     * @return a TypeDefinition
     * @throws XMLSchemaParserException if anything occurs
     */
    public static TypeDefinition parseComplexTypeOrComplexContentExtension(Element complexTypeElement, boolean allowExtraAttributes, String targetNamespace, PrefixMap prefixMap, StrageManager strage)
            throws XMLSchemaParserException {
        TypeDefinition ret = null;
        NodeList childs = complexTypeElement.getChildNodes();
        int i;
        // Text, comment and other non-element nodes between children are skipped.
        for(i = 0 ; i < childs.getLength() ; i++) {
            Node n = childs.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if (e.getLocalName().equals("sequence") && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                ret = parseSequence(e, targetNamespace, prefixMap, strage, true);
            }else if (e.getLocalName().equals("all") && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                ret = parseAll(e, targetNamespace, prefixMap, strage, true);
            }else if (e.getLocalName().equals("simpleContent") && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                // simpleContent goes through the simpleType path, so its only accepted child is a
                // restriction with a simple base. An extension child there is rejected.
                ret = parseSimpleTypeOrContent(e, targetNamespace, prefixMap, strage);
            }else if (e.getLocalName().equals("complexContent") && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                ret = parseComplexContent(e, targetNamespace, prefixMap, strage);
            }else if (e.getLocalName().equals("choice") && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                ret = parseChoice(e, targetNamespace, prefixMap, strage, false);
            }else if (e.getLocalName().equals("annotation") && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                checkAnnotation(e);
                continue;
            }else {
                throw new XMLSchemaParserException("unexpected element \"" + e.getLocalName() + "\" in namespace " + e.getNamespaceURI());
            }
            // Step past the content-model child before leaving, so the attribute loop below starts
            // after it. Without the increment that loop would meet the same sequence, all or
            // choice again and throw. Only the first content-model child is ever used.
            i++;
            break;
        }

        // With allowExtraAttributes false, the extension case, nothing after the content-model
        // child is examined. With true, only attribute and annotation elements may follow it, and
        // attributes add nothing to the result.
        if(allowExtraAttributes) {
            //check an attribute
            for(; i < childs.getLength() ; i++) {
                Node n = childs.item(i);
                if (!(n instanceof Element)) {
                    continue;
                }
                Element e = (Element) n;
                if(e.getLocalName().equals("attribute") && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                    // attributes are accepted but not processed
                }else if (e.getLocalName().equals("annotation") && "http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                    checkAnnotation(e);
                    continue;
                }else {
                    throw new XMLSchemaParserException("unexpected element \"" + e.getLocalName() + "\" in namespace " + e.getNamespaceURI());
                }
            }
        }

        if (ret != null) {
            return ret;
        }else {
            throw new XMLSchemaParserException("too few childs in \"" + complexTypeElement.getLocalName() + "\"");
        }

    }

    /**
     * Parse complexContent element (written as per XMLSchema Definition
     * Language).  It only supports "extension" child, "restriction" is
     * currently not supported.
     *
     * @param complexContentElement a complexContent element
     * @param targetNamespace a targetNamespace of the element
     * @param prefixMap a prefix mapping of the element
     * @param strage a StrageManager
     * @return a TypeDefinition
     * @throws XMLSchemaParserException if anything occurs
     */
    public static TypeDefinition parseComplexContent(Element complexContentElement, String targetNamespace, PrefixMap prefixMap, StrageManager strage)
            throws XMLSchemaParserException {
        List<Element> childs = ElementUtil.getChildElements(complexContentElement);

        Element child = null;

        for (Element e : childs) {
            if (!"http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                throw new XMLSchemaParserException("element \"" + e.getLocalName() + "\" isn\'t a member of " +
                        "http://www.w3.org/2001/XMLSchema");
            }
            // Annotations do not count toward the single-child limit below.
            if (e.getLocalName().equals("annotation")) {
                checkAnnotation(e);
                continue;
            }

            if (child != null) {
                throw new XMLSchemaParserException("too many childs found in \"" + complexContentElement.getLocalName() + "\"");
            }
            child = e;
        }
        if (child == null) {
            throw new XMLSchemaParserException("unexpected empty child of \"" + complexContentElement.getLocalName());
        }

        // Only extension produces a result; every other child throws.
        if (child.getLocalName().equals("extension")) {
            if (!child.hasAttribute("base")) {
                throw new XMLSchemaParserException(child.getLocalName() + " in namespace " +
                        child.getNamespaceURI() + " must have \"base\" attribute");
            }

            String baseTypeQName = child.getAttribute("base");
            Pair<TypeName, TypeDefinition> type;
            try {
                type = getTypeDefinitionFromQNameString(baseTypeQName, prefixMap, strage);
            }catch(XMLSchemaParserException e) {
                throw e; //re-throw
            }
            TypeDefinition baseTypeDefinition = type.getSecond();
            if (!baseTypeDefinition.isXMLComplexType()) {
                throw new XMLSchemaParserException("base type" + baseTypeQName + " is not a complexType");
            }

            // The extension element is parsed as if it were a complexType body. It must hold a
            // sequence, all, simpleContent, complexContent or choice, otherwise that call throws
            // for too few children.
            TypeDefinition additionalDefinition = parseComplexTypeOrComplexContentExtension(child, false, targetNamespace, prefixMap, strage);
            SequenceTypeDefinition seq = new SequenceTypeDefinition();
            // The base definition is embedded directly, ahead of the extension's own content, so
            // the result lists the base children before the added ones. Elements inside sequence,
            // all and choice are instead stored by TypeName.
            seq.addChild(baseTypeDefinition);
            seq.addChild(additionalDefinition);

            return seq;
        }else if (child.getLocalName().equals("restriction")) {
            //XXX: it's hard to support.
            throw new XMLSchemaParserException(child.getLocalName() + " in namespace " +
                    child.getNamespaceURI() + " in complexType has not been implemented yet");
        } else {
            throw new XMLSchemaParserException(child.getLocalName() + " in namespace " +
                    child.getNamespaceURI() + " is not a valid child of " + complexContentElement.getLocalName());
        }
    }

    /**
     * Parse sequence element (written as per XMLSchema Definition Language).
     * This doesn't support:
     *  - any
     *  - group
     *  - treating upperbounds and lowerbounds following child of sequence
     *     (e.g. element or sequence or choise or any ...), 
     *
     * @param sequenceElement a sequence element
     * @param targetNamespace a targetNamespace of the element
     * @param prefixMap a prefix mapping of the element
     * @param strage a StrageManager
     * @param isTopLevel whether sequenceElement is at the top level of complexType
     * @return a TypeDefinition
     * @throws XMLSchemaParserException if anything occurs
     */
    public static SequenceTypeDefinition parseSequence(Element sequenceElement, String targetNamespace, PrefixMap prefixMap, StrageManager strage, boolean isTopLevel)
            throws XMLSchemaParserException {

        SequenceTypeDefinition seq = new SequenceTypeDefinition();
        NodeList childs = sequenceElement.getChildNodes();
        for (int i = 0 ; i < childs.getLength() ; i++) {
            Node n = childs.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element)n;
            if (!"http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                throw new XMLSchemaParserException("invalid tag: " + e.getLocalName() + " in namespace " +
                     e.getNamespaceURI() + ": expected namespace was " +
                     "http://www.w3.org/2001/XMLSchema");
            }
            if (e.getLocalName().equals("element")) {
                if (!e.hasAttribute("name") || !e.hasAttribute("type")) {
                    throw new XMLSchemaParserException(e.getLocalName() + " in namespace " +
                            e.getNamespaceURI() + " must have" + " \"name\" and \"type\"" + " attribute");
                }
                String name = e.getAttribute("name");

                //TODO support particle types
                String typeQNameString = e.getAttribute("type");
                QName typeQName = new QName(typeQNameString);
                if (!typeQName.isValid()) {
                    throw new XMLSchemaParserException("type \"" + e.getAttribute("type") + "\" is not valid QName");
                }

                String typeNamespace = prefixMap.get(typeQName.getPrefix());
                if (typeNamespace == null) {
                    throw new XMLSchemaParserException("prefix of \"" + typeQNameString + "\" was not found");
                }

                System.err.println("element name = [" + name + "]");
                System.err.println("element type = [" + "{" + typeNamespace + "}" + typeQName.getLocalName() + "]");

                TypeName typeName = new TypeName(typeNamespace, typeQName.getLocalName());
                TypeDefinition type;
                try {
                    type = strage.getTypeDefinition(typeName);
                }catch(StrageException se) {
                    throw new XMLSchemaParserException(se);
                }
                // The definition is fetched only to prove the type exists; the sequence stores the
                // TypeName, not the definition.
                if (type == null) {
                    throw new XMLSchemaParserException("type \"" + typeName.getLocalName() + "\" in namespace \"" +
                            typeName.getNamespace() + "\" not found");
                }
                System.err.println("type = [" + typeName.getLocalName() + "], namespace = [" + typeName.getNamespace() + "]");

                // The element name always takes the document's targetNamespace. It is registered
                // before the occurrence attributes are checked, so a later error in this element
                // still leaves the name registered.
                ElementName elementName = new ElementName(targetNamespace, name);
                try {
                    strage.registerUniversalNameIfNotRegistrated(elementName);
                }catch(StrageException se) {
                    throw new XMLSchemaParserException("can't register " + elementName, se);
                }
                int minOccurs = 1;
                int maxOccurs = 1;
                
                // Only integers that Integer.parseInt accepts pass, so "unbounded" ends in an
                // exception here.
                if (e.hasAttribute("maxOccurs")) {
                    try {
                        maxOccurs = Integer.parseInt(e.getAttribute("maxOccurs"));
                    }catch(NumberFormatException ne) {
                        throw new XMLSchemaParserException("value of maxOccurs not a valid integer");
                    }
                }
                if (e.hasAttribute("minOccurs")) {
                    try {
                        minOccurs = Integer.parseInt(e.getAttribute("minOccurs"));
                    }catch(NumberFormatException ne) {
                        throw new XMLSchemaParserException("value of minOccurs not a valid integer");
                    }
                }
                if (minOccurs < 0) {
                    throw new XMLSchemaParserException("negative value of minOccurs");
                }
                if (minOccurs < 0) {
                    throw new XMLSchemaParserException("negative value of minOccurs");
                }
                // Compared only after both attributes are read, so their order in the element does
                // not matter. maxOccurs="0" without minOccurs fails here because minOccurs
                // defaults to 1.
                if (minOccurs > maxOccurs) {
                    throw new XMLSchemaParserException("minOccurs should be less or equals to maxOccurs");
                }
                // Worked cases: minOccurs=0 with maxOccurs=3 gives a multiple-occurs child. The
                // default 1/1 gives a plain child. minOccurs=0 with maxOccurs=1 adds nothing, and
                // so does minOccurs=0 with maxOccurs=0.
                if (maxOccurs >= 2) {
                    seq.addChild(new MultipleOccursElementTypeDefinition(typeName, elementName, minOccurs, maxOccurs));
                }else {
                    if(minOccurs == 0) {
                        //XXX: does this produces more information if this element is a simpleType?
                        //  (e.g. Serializing an empty string vs. omitting the element)
                        //  So, in this implementation, no field ("" string) for minOccurs == 0
                        //  without sure.
                    }else {
                        seq.addChild(typeName, elementName);
                    }
                }
            }else if (e.getLocalName().equals("sequence")) {
                // A nested sequence is embedded whole as one child of the outer sequence.
                seq.addChild(parseSequence(e, targetNamespace, prefixMap, strage, false));
            }else if (e.getLocalName().equals("choice")) {
                seq.addChild(parseChoice(e, targetNamespace, prefixMap, strage, false));
            } else if (e.getLocalName().equals("annotation")) {
                checkAnnotation(e);
                continue;
            } else {
                //XXX any and group has not yet been implemented yet
                throw new XMLSchemaParserException("unexpected type: " +
                        e.getLocalName() + " in namespace " + e.getNamespaceURI());
            }
        }
        return seq;
    }


    /**
     * Parse all element (written as per XMLSchema Definition Language).
     *
     * @param allElement a all element
     * @param targetNamespace a targetNamespace of this element
     * @param prefixMap a prefix mapping of this element
     * @param strage a strage manager
     * @param isTopLevel whether sequenceElement is at the top level of complexType
     * @return an AllTypeDefinition
     * @throws XMLSchemaParserException if anything occurs
     */
    public static AllTypeDefinition parseAll(Element allElement, String targetNamespace, PrefixMap prefixMap, StrageManager strage, boolean isTopLevel)
            throws XMLSchemaParserException {
        AllTypeDefinition all = new AllTypeDefinition();
        // Used only to name the all element in the error below.
        ElementName allElementName = new ElementName(allElement);

        NodeList childs = allElement.getChildNodes();
        for (int i = 0 ; i < childs.getLength() ; i++) {
            Node n = childs.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element)n;
            if (!"http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                throw new XMLSchemaParserException("invalid tag: " + e.getLocalName() + " in namespace " +
                     e.getNamespaceURI() + ": expected namespace was " +
                     "http://www.w3.org/2001/XMLSchema");
            }

            // Occurrence attributes on a member of all are not read; each member is added once by
            // its TypeName.
            if (e.getLocalName().equals("element")) {
                if (!e.hasAttribute("name") || !e.hasAttribute("type")) {
                    throw new XMLSchemaParserException(e.getLocalName() + " in namespace " +
                            e.getNamespaceURI() + "must have" + " \"type\" attribute");
                }

                String name = e.getAttribute("name");

                //TODO check dusplication of occurance of "name"

                //TODO support particle types
                Pair<TypeName, TypeDefinition> type;
                try {
                    // This lookup throws when the prefix or the type is unknown, so no name is
                    // registered for a missing type.
                    type = getTypeDefinitionFromQNameString(e.getAttribute("type"), prefixMap, strage);
                }catch(XMLSchemaParserException pe) {
                    throw pe;//re-throw
                }

                ElementName elementName = new ElementName(targetNamespace, name);
                try {
                    strage.registerUniversalNameIfNotRegistrated(elementName);
                }catch(StrageException se) {
                    throw new XMLSchemaParserException("can't register " + elementName, se);
                }

                //FIXME nillable of the element

                all.addChild(type.getFirst(), elementName);
            }else if (e.getLocalName().equals("annotation")) {
                checkAnnotation(e);
                continue;
            } else if (e.getLocalName().equals("sequence")) {
                //"all" cannot contain "sequence" in XML Schema Definition.
                throw new XMLSchemaParserException("unexpected element \"" + e.getLocalName() +
                    "\" in namespace " + e.getNamespaceURI() + " as a child of " + allElementName.toString());
            } else {
                // choice, any and group inside all also end here.
                throw new XMLSchemaParserException("unexpected type: " +
                        e.getLocalName() + " in namespace " + e.getNamespaceURI() + ", expected " +
                        "element or annotation");
            }
        }
        return all;
    }


    /**
     * Parse a choice element (written as per XMLSchema Definition Language).
     *
     * @param choiceElement a choice element
     * @param targetNamespace a targetNamespace of this element
     * @param prefixMap a prefix mapping of this lement
     * @param strage a strage manager
     * @param isTopLevel whether sequenceElement is at the top level of complexType
     * @return a ChoiceTypeDefinition
     * @throws XMLSchemaParserException if anything occurs
     */
    public static ChoiceTypeDefinition parseChoice(Element choiceElement, String targetNamespace, PrefixMap prefixMap, StrageManager strage, boolean isTopLevel)
            throws XMLSchemaParserException {

        ChoiceTypeDefinition choice = new ChoiceTypeDefinition();
        NodeList childs = choiceElement.getChildNodes();
        for (int i = 0 ; i < childs.getLength() ; i++) {
            Node n = childs.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element)n;
            if (!"http://www.w3.org/2001/XMLSchema".equals(e.getNamespaceURI())) {
                throw new XMLSchemaParserException("invalid tag: " + e.getLocalName() + " in namespace " +
                     e.getNamespaceURI() + ": expected namespace was " +
                     "http://www.w3.org/2001/XMLSchema");
            }

            if (e.getLocalName().equals("element")) {
                if (!e.hasAttribute("name") || !e.hasAttribute("type")) {
                    throw new XMLSchemaParserException(e.getLocalName() + " in namespace " +
                            e.getNamespaceURI() + "must have" + " \"type\" attribute");
                }

                String name = e.getAttribute("name");

                //TODO support particle types
                Pair<TypeName, TypeDefinition> type;
                try {
                    type = getTypeDefinitionFromQNameString(e.getAttribute("type"), prefixMap, strage);
                }catch(XMLSchemaParserException pe) {
                    throw pe;//re-throw
                }

                //FIXME nillable

                ElementName elementName = new ElementName(targetNamespace, name);
                try {
                    strage.registerUniversalNameIfNotRegistrated(elementName);
                }catch(StrageException se) {
                    throw new XMLSchemaParserException("can't register " + elementName, se);
                }

                // Like all, choice stores members by TypeName; the looked-up definition only
                // proves the type exists.
                choice.addChild(type.getFirst(), elementName);
            }else if (e.getLocalName().equals("sequence")) {
                // Nested sequence and choice are embedded as definitions and may nest to any depth
                // through recursion.
                choice.addChild(parseSequence(e, targetNamespace, prefixMap, strage, false));
            }else if (e.getLocalName().equals("choice")) {
                choice.addChild(parseChoice(e, targetNamespace, prefixMap, strage, false));
            } else if (e.getLocalName().equals("group") || e.getLocalName().equals("any")) {
                // group and any are rejected by name in choice; inside sequence they fall to the
                // generic error instead.
                throw new XMLSchemaParserException(new ElementName(choiceElement).toString() + " in " + choiceElement +
                    " has not been implemented yet");
            }else if (e.getLocalName().equals("annotation")) {
                checkAnnotation(e);
                continue;
            }else {
                throw new XMLSchemaParserException("unexpected type: " +
                        e.getLocalName() + " in namespace " + e.getNamespaceURI() + ", expected " +
                        "element or annotation");
            }
        }
        return choice;
    }


    /**
     * Get a Pair<TypeName, TypeDefinition> from a String representation of QName,
     * Prefix mapping and strage manager.
     *
     * e.g. ("xs:int", prefixMap "xs" -> "http://www.w3.org/2001/XMLSchema", strage) -> Pair<{http://www.w3.org/2001/XMLSchema}int, IntegerTypeDefinition>
     * @param typeQNameString A String representes of QName (e.g. tellevia:Tellevia, "xs:string")
     * @param prefixMap A prefix mapping where "typeQName" was used in the scope
     * @param strage A strage manager
     */
    static Pair<TypeName, TypeDefinition> getTypeDefinitionFromQNameString(String typeQNameString, PrefixMap prefixMap, StrageManager strage)
            throws XMLSchemaParserException {
        QName typeQName = new QName(typeQNameString);
        if (!typeQName.isValid()) {
            throw new XMLSchemaParserException("type \"" + typeQNameString + "\" is not a valid QName");
        }
        // The prefix must appear in the document's mapping; a QName resolves only through it.
        String typeNamespace = prefixMap.get(typeQName.getPrefix());
        if (typeNamespace == null) {
            throw new XMLSchemaParserException("prefix \"" + typeQName.getPrefix() + "\" was not found");
        }
        System.err.println("element type = [" + "{" + typeNamespace + "}" + typeQName.getLocalName() + "]");

        TypeName typeName = new TypeName(typeNamespace, typeQName.getLocalName());
        TypeDefinition type;
        try {
            type = strage.getTypeDefinition(typeName);
        }catch(StrageException se) {
            throw new XMLSchemaParserException(se);
        }
        // Because of this check the returned pair never has a null definition.
        if (type == null) {
            throw new XMLSchemaParserException("type \"" + typeName.getLocalName() + "\" in namespace \"" +
                typeName.getNamespace() + "\" not found");
        }
        System.err.println("type = [" + typeName.getLocalName() + "], namespace = [" + typeName.getNamespace() + "]");

        return new Pair<TypeName,TypeDefinition>(typeName, type);
    }


    /**
     * Checks an annotation element.  Currently this accepts any annotation.
     */
    public static void checkAnnotation(Element element) throws XMLSchemaParserException {
    }
}
