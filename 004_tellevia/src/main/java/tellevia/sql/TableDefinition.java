package tellevia.sql;

import tellevia.strage_manager.StrageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a feature table. A column that holds an external table names that table:
 * the main table's name, "$" and the column's name.
 */
public class TableDefinition {

    private List<TableColumnDefinition> columns;

    public TableDefinition(List<TableColumnDefinition> columns) {
        this.columns = columns;
    }

    /**
     * The column part of CREATE TABLE, e.g. "`id3` text,`id4` bigint".
     */
    public String getTableDefinitionString() {
        StringBuilder buf = new StringBuilder();
        for (TableColumnDefinition c : columns) {
            if (buf.length() != 0) {
                buf.append(",");
            }
            buf.append("`").append(c.getColumnName()).append("` ").append(c.getSQLDataType().getSQLDataTypeString());
        }
        return buf.toString();
    }

    public List<String> getSubTables(String mainTable) {
        List<String> ret = new ArrayList<String>();
        for (TableColumnDefinition c : columns) {
            if (c.isExternalTable()) {
                ret.add(mainTable + StrageManager.SHORT_XPATH_SEPARATOR + c.getColumnName());
            }
        }
        return ret;
    }

    /**
     * The SELECT list of the columns, each through its retrieve function, e.g. "`id3`,AsText(`id5`)".
     */
    public String getCommaSeparatedColumnNamesForRawSQLString() {
        StringBuilder buf = new StringBuilder();
        for (TableColumnDefinition c : columns) {
            if (buf.length() != 0) {
                buf.append(",");
            }
            buf.append(c.getSQLDataType().getSQLRetrieveColumnStringForRawSQLString(c.getColumnName()));
        }
        return buf.toString();
    }
}
