/*
 * Dispatches one filter element by its local name to the matching predicate class and keeps only
 * the SQL string that class produced. Together with LogicalPredicateDescription it forms a
 * recursion: And, Or and Not build a new integrated description for each child, so nested filters
 * are translated depth first, following the XML nesting.
 */
package tellevia.wfs.filter.predicates;

import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.util.XMLParseErrorException;

import org.w3c.dom.Element;

/**
 * integrated WFS Predicate description (comparison) including all of simple and composite comparison predicate, immidiate-value boolean, and logical operators.
 * <p/>
 * this class is acting like facade of many classes:<br/>
 * <ul>
 * <li>comparison</li>
 * <li>PropertyIsBetween</li>
 * <li>Geometry comparison({@link GeometryPredicateDescription})</li>
 * <li>immidiate-value boolean(True and False)</li>
 * <li>logical operators(And, Or, Not)</li>
 * </ul>
 *
 */
public class IntegratedPredicateDescription extends PredicateDescription {
    
    private String sqlExpression = null;
    
    /**
     * True when any of the five predicate classes accepts the name; FilterParser uses this to
     * decide whether to build an instance at all.
     */
    public static boolean isAcceptablePredicate (String localName) {
        return (PropertyComparationPredicateDescription.isAcceptablePredicate(localName)
                || PropertyIsBetweenPredicateDescripter.isAcceptablePredicate(localName)
                || GeometryPredicateDescription.isAcceptablePredicate(localName)
                || ImmidiateValueBooleanDescription.isAcceptablePredicate(localName)
                || LogicalPredicateDescription.isAcceptablePredicate(localName)
                );
    }
    
    public IntegratedPredicateDescription (Element element, TypeDefinition type, StrageManager strage) throws XMLParseErrorException {
        super(strage, type);
        // The expression is computed in the constructor, so a bad subtree fails construction
        // rather than a later getSQLExpression call.
        this.sqlExpression = createSQLExpression(element);
    }

    @Override
    public String getSQLExpression() {
        return this.sqlExpression;
    }
    
    public String createSQLExpression (Element element) throws XMLParseErrorException {
        String localName = element.getLocalName();
        
        // Checks run in this order and the first match wins; each delegate object is created only
        // to read its string and then dropped. The final else is reached only when none of the
        // five accepts the name.
        if (PropertyComparationPredicateDescription.isAcceptablePredicate(localName)) {
            return (new PropertyComparationPredicateDescription(element, super.getTypeDefinition(), super.getStrage())).getSQLExpression();
        } else if (PropertyIsBetweenPredicateDescripter.isAcceptablePredicate(localName)) {
            return (new PropertyIsBetweenPredicateDescripter(element, super.getTypeDefinition(), super.getStrage())).getSQLExpression();
        } else if (GeometryPredicateDescription.isAcceptablePredicate(localName)) {
            return (new GeometryPredicateDescription(element, super.getTypeDefinition(), super.getStrage())).getSQLExpression();
        } else if (ImmidiateValueBooleanDescription.isAcceptablePredicate(localName)) {
            return (new ImmidiateValueBooleanDescription(element, super.getTypeDefinition(), super.getStrage())).getSQLExpression();
        } else if (LogicalPredicateDescription.isAcceptablePredicate(localName)) {
            return (new LogicalPredicateDescription(element, super.getTypeDefinition(), super.getStrage())).getSQLExpression();
        } else {
            throw new XMLParseErrorException("cannot handle filter \"" + localName + "\"");
        }

    }

}
