/*
 * Pairs an SQL column type name with the Java class used for its values, and with an optional SQL
 * function that wraps the column when it is read.
 */
package tellevia.sql;

public class SQLDataType {
    private String sqlDataTypeName;
    private String sqlRetrieveFunction;
    private Class javaClass;

    public SQLDataType(String sqlDataTypeName, String sqlRetrieveFunction, Class javaClass) {
        this.sqlDataTypeName = sqlDataTypeName;
        this.sqlRetrieveFunction = sqlRetrieveFunction;
        this.javaClass = javaClass;
    }

    public SQLDataType(String sqlDataTypeName, Class javaClass) {
        this.sqlDataTypeName = sqlDataTypeName;
        this.sqlRetrieveFunction = null;
        this.javaClass = javaClass;
    }

    public String getSQLDataTypeString() {
        return this.sqlDataTypeName;
    }

    /**
     * With a function set, the column is wrapped and back-quoted, so function FN and column pos
     * give FN(`pos`); without one, the name is returned bare.
     */
    public String getSQLRetrieveColumnString(String columnName) {
         if (this.sqlRetrieveFunction != null) {
            return this.sqlRetrieveFunction + "(`" + columnName + "`)";
        }
        return columnName;
    }

    /**
     * Same as above, except the bare case is back-quoted too, giving `pos`.
     */
    public String getSQLRetrieveColumnStringForRawSQLString(String columnName) {
        if (this.sqlRetrieveFunction != null) {
            return this.sqlRetrieveFunction + "(`" + columnName + "`)";
        }
        return "`" + columnName + "`";
    }

    public boolean isTimeFamilyType() {
        // Exact, case-sensitive match, so only the lower-case names datetime and timestamp count.
        return this.getSQLDataTypeString().equals("datetime") || this.getSQLDataTypeString().equals("timestamp");
    }

    public Class getJavaClass() {
        return this.javaClass;
    }
}
