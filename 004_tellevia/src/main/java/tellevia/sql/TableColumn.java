/*
 * Holds one column's value as a string together with its definition, plus an optional list of
 * sub-values that TableRow writes to a separate table when the definition is marked external.
 */
package tellevia.sql;

import java.util.List;

public class TableColumn {

    private TableColumnDefinition definition;
    private String value;
    /**
     * Stays null until set; TableRow iterates it for external columns.
     */
    private List<String> subValues;

    public TableColumn(TableColumnDefinition definition, String value) {
        this.definition = definition;
        this.value = value;
    }

    public TableColumnDefinition getDefinition() {
        return definition;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setSubValues(List<String> subValues) {
        this.subValues = subValues;
    }

    public List<String> getSubValues() {
        return this.subValues;
    }
}
