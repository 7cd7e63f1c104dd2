/*
 * Turns the rows of a query result into TypedInstances one at a time. The constructor fixes the
 * column list once. A single-column type gets one column under the top-level name, and any other
 * type gets its columns from getCompositeSQLDataType with a null path. getNextTypedInstance reads
 * the row id from the first result column and the values from the following columns, in that
 * list's order. close releases the result.
 */
package tellevia.strage_manager.type_definition;

import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.strage_manager.StrageManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a query "SELECT _id_, columns of the type ..." as TypedInstances.
 */
public class TypedInstanceSet {
    private TypeDefinition type;
    private DatabaseConnection.QueryResult queryResult;
    private List<TableColumnDefinition> columnDefinitions;

    public TypedInstanceSet(TypeDefinition type, DatabaseConnection.QueryResult queryResult, StrageManager strage)
        throws TypeException {
        this.type = type;
        this.queryResult = queryResult;
        // The single-column branch uses the top-level name, which is also what getColumnName gives
        // for a null path.
        SQLDataType t = type.getSingleSQLDataType();
        if (t != null) {
            columnDefinitions = new ArrayList<TableColumnDefinition>();
            columnDefinitions.add(new TableColumnDefinition(ElementColumnNameFactory.getTopLevelColumnName(), t));
        } else {
            columnDefinitions = type.getCompositeSQLDataType(strage, null);
        }
    }

    /**
     * The next row, or null after the last.
     */
    public TypedInstance getNextTypedInstance() throws TypeException {
        try {
            ResultSet r = queryResult.getResultSet();
            if (!r.next()) {
                return null;
            }
            List<TableColumn> columns = new ArrayList<TableColumn>();
            for (int i = 0; i < columnDefinitions.size(); i++) {
                // JDBC columns are 1-based and column 1 is the id, so definition i is read from
                // result column i + 2. For example, the first definition is read from column 2.
                columns.add(new TableColumn(columnDefinitions.get(i), r.getString(i + 2)));
            }
            // The row id is kept in the instance so that types with sub tables can fetch their
            // rows during convertToXMLElement.
            return new TypedInstance(columns, type, r.getLong(1));
        } catch (SQLException e) {
            throw new TypeException(e);
        } catch (DatabaseConnectionException e) {
            throw new TypeException(e);
        }
    }

    public void close() throws TypeException {
        try {
            queryResult.close();
        } catch (DatabaseConnectionException e) {
            throw new TypeException(e);
        }
    }
}
