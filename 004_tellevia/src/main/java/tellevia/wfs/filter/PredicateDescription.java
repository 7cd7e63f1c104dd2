package tellevia.wfs.filter;

import tellevia.strage_manager.StrageManager;
import tellevia.strage_manager.type_definition.TypeDefinition;

/**
 * base class of WFS Predicate (filter) description.
 *
 */
public abstract class PredicateDescription {
    /**
     * Both are kept only for subclasses, which read them through getStrage and getTypeDefinition.
     * Note that the constructor takes strage first and type second.
     */
    private StrageManager strage = null;
    private TypeDefinition type = null;

    /**
     * constructor
     * @param strage strage manager
     * @param type target type definition
     */
    public PredicateDescription (StrageManager strage, TypeDefinition type) {
        this.strage = strage;
        this.type = type;
    }

    /**
     * get SQL expression for this comparison predicate.
     * @return SQL expression. this format is defined by MISP.
     */
    abstract public String getSQLExpression ();

    /**
     * @return strage manager.
     */
    protected StrageManager getStrage () {
        return this.strage;
    }
    
    /**
     * @return target type definition.
     */
    protected TypeDefinition getTypeDefinition () {
        return this.type;
    }
}
