package tellevia.strage_manager.type_definition;

import tellevia.strage_manager.StrageManager;

/**
 * Column names of feature tables. A column is named by the short XPath of its element
 * (StrageManager.getShortXPathString), or by the top-level name when the feature element itself
 * holds the value. The names go unquoted into SQL, so they use [0-9A-Za-z$_] only.
 */
public class ElementColumnNameFactory {

    private static final String TOP_LEVEL_COLUMN_NAME = "_value_";

    private ElementColumnNameFactory() {
    }

    public static String getTopLevelColumnName() {
        return TOP_LEVEL_COLUMN_NAME;
    }

    public static String getTopLevelColumnName(int number) {
        return getColumnName(TOP_LEVEL_COLUMN_NAME, number);
    }

    /**
     * The number-th column of a value stored in several columns; the first is the name itself.
     */
    public static String getColumnName(String name, int number) {
        return name + getColumnNameSuffix(number);
    }

    /**
     * "" for 1, "$2" for 2, and so on.
     */
    public static String getColumnNameSuffix(int number) {
        return (number == 1) ? "" : StrageManager.SHORT_XPATH_SEPARATOR + number;
    }

    /**
     * The column holding which alternative of a choice was taken.
     */
    public static String getCoiceElementIndexColumnName(String name) {
        return name + StrageManager.SHORT_XPATH_SEPARATOR + "choice";
    }
}
