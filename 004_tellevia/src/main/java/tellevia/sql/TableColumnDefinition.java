/*
 * Names a column, gives its SQL type, and flags whether its values go to an external table; the
 * flag starts false, and TableRow reads it when inserting child rows.
 */
package tellevia.sql;

public class TableColumnDefinition {

    private SQLDataType sqlType;
    private String columnName;
    private boolean isExternalTable;

    public TableColumnDefinition(String columnName, SQLDataType sqlType) {
        this.sqlType = sqlType;
        this.columnName = columnName;
        this.isExternalTable = false;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public SQLDataType getSQLDataType() {
        return this.sqlType;
    }

    public void setIsExternalTable(boolean isExternalTable) {
        this.isExternalTable = isExternalTable;
    }

    public boolean isExternalTable() {
        return this.isExternalTable;
    }
}
