/*
 * Builds and runs an INSERT for one row from its list of columns, then writes the sub-values of
 * external columns into their own tables, linked to the new row's id. Geometry values become
 * GeomFromText(?) placeholders, dates are parsed as ISO 8601 and written inline as literals, and
 * every other value gets a ? placeholder. Values are then bound in the same column order, so both
 * loops must treat date columns alike. After the insert, LAST_INSERT_ID on the same connection
 * gives the parent id for the child rows.
 */
package tellevia.sql;

import tellevia.geometry.Geometry;
import tellevia.strage_manager.type_definition.ElementColumnNameFactory;
import tellevia.util.ISO8601DateFormat;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class TableRow {


    private List<TableColumn> columns;

    public TableRow(List<TableColumn> columns) {
        this.columns = columns;

    }

    public void executeInsert(DatabaseConnection db, String tableName) throws DatabaseConnectionException {
        StringBuilder s = new StringBuilder();
        s.append("INSERT INTO `" + tableName + "` (");
        boolean firstColumn = true;
        for (TableColumn c : this.columns) {
            if (!firstColumn) {
                s.append(",");
            }
            firstColumn = false;
            s.append("`");
            s.append(c.getDefinition().getColumnName());
            s.append("`");
        }
        s.append(") VALUES (");
        // Counts placeholders; when it stays zero, because every column is a date or the list is
        // empty, the SQL runs as plain text with no PreparedStatement.
        int wildcardCount = 0;
        firstColumn = true;
        for (TableColumn c : this.columns) {
            if (!firstColumn) {
                s.append(",");
            }
            firstColumn = false;
            Class javaClass = c.getDefinition().getSQLDataType().getJavaClass();
            if (Geometry.class.isAssignableFrom(javaClass)) {
                ++wildcardCount;
                s.append("GeomFromText(?)");
            } else if (Date.class.isAssignableFrom(javaClass)) {
                ISO8601DateFormat f = new ISO8601DateFormat();
                Date dateTime;
                try {
                    // A value that does not parse as ISO 8601 aborts the insert before any SQL
                    // runs.
                    dateTime = f.parse(c.getValue());
                } catch (ParseException e) {
                    throw new DatabaseConnectionException(e);
                }
                s.append("\"");
                s.append(SQLTimeFormatConverter.convertDateToString(dateTime));
                s.append("\"");
            } else {
                ++wildcardCount;
                s.append("?");
            }
        }
        s.append(")");

        System.err.println("#" + s.toString());
        if (wildcardCount == 0) {
            // This plain-text path returns here, so for such rows no id is read and no child rows
            // are written.
            db.executeUpdate(s.toString());
            return;
        } else {
            PreparedStatement st = null;
            try {
                st = db.prepareStatement(s.toString());
            } catch (DatabaseConnectionException e) {
                throw e;
            }
            // JDBC indexes start at 1 and advance only for columns that got a placeholder; for
            // example, columns (name String, at Date, pos Geometry) give VALUES
            // (?,"…",GeomFromText(?)), binding name to 1 and pos to 2.
            int wildcard_index = 1;
            try {
                for (int i = 0; i < this.columns.size(); ++i) {
                    TableColumn col = this.columns.get(i);
                    Class c = col.getDefinition().getSQLDataType().getJavaClass();
                    if (c.equals(String.class)) {
                        st.setString(wildcard_index, col.getValue());
                        ++wildcard_index;
                    } else if (c.equals(Boolean.class)) {
                        // "1", or "true" in any letter case, gives true; any other text, including
                        // "0", gives false.
                        boolean value = col.getValue().equals("1") || Boolean.parseBoolean(col.getValue());
                        st.setBoolean(wildcard_index, value);
                        ++wildcard_index;
                    } else if (c.equals(Float.class)) {
                        // Text that is not a number raises NumberFormatException, which is not
                        // wrapped.
                        float value = Float.parseFloat(col.getValue());
                        st.setFloat(wildcard_index, value);
                        ++wildcard_index;
                    } else if (c.equals(Double.class)) {
                        double value = Double.parseDouble(col.getValue());
                        st.setDouble(wildcard_index, value);
                        ++wildcard_index;
                    } else if (Geometry.class.isAssignableFrom(c)) { // passed to GeomFromText() as WKT
                        st.setString(wildcard_index, col.getValue());
                        ++wildcard_index;
                    } else if (Date.class.isAssignableFrom(c)) {     // written inline in the SQL string
                    } else {
                        // Any other class is bound as its raw string, leaving the conversion to
                        // the database.
                        st.setString(wildcard_index, col.getValue());
                        ++wildcard_index;
                    }
                }
                st.executeUpdate();
            } catch (SQLException e) {
                throw new DatabaseConnectionException(e.getMessage(), e);
            }
        }

        // Must run on the same connection right after the insert, since MySQL's LAST_INSERT_ID
        // reports the id this connection generated last.
        DatabaseConnection.QueryResult r = db.executeQuery("SELECT LAST_INSERT_ID()");
        long id = r.getSingleLongValue(1);
        r.close();
        this.executeInsertToSubTable(db, id);
    }

    /**
     * 子要素をテーブルに挿入する。
     */
    private void executeInsertToSubTable(DatabaseConnection db, long parentID) throws DatabaseConnectionException {
        // For each external column, the value names the child table and the sub-values are the
        // rows to add; each child gets _id_, _parent_id_ set to parentID, and the value in the
        // top-level element column.
        for (TableColumn c : this.columns) {
            if (c.getDefinition().isExternalTable()) {
                String tableName = c.getValue();
                System.err.println("tableName = [" + tableName + "]");
                // Ids continue from the current maximum: an empty table reads as 0, so ids start
                // at 1, and a maximum of 7 with three values gives 8, 9 and 10.
                long id = db.getMaxLongValueFromTable(tableName, "_id_");
                ++id;
                // Sub-values must have been set for every external column, or iteration fails on
                // null.
                for (String v : c.getSubValues()) {
                    System.err.println("value = [" + v + "]");
                    String sql = "INSERT INTO `"
                            + c.getValue()
                            + "` (`_id_`,`_parent_id_`, `"
                            + ElementColumnNameFactory.getTopLevelColumnName()
                            + "`) VALUES (?,?,?)";
                    System.err.println("#" + sql);
                    PreparedStatement st = db.prepareStatement(sql);
                    try {
                        st.setLong(1, id++);
                        st.setLong(2, parentID);
                        st.setString(3, v);
                    } catch (SQLException e) {
                        throw new DatabaseConnectionException(e.getMessage(), e);
                    }
                    // executeUpdate closes st after running it, so a new statement is prepared for
                    // each value.
                    db.executeUpdate(st);
                }
            }
        }

    }
}
