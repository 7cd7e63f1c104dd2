/*
 * Wraps one JDBC Connection with MySQL-flavoured helpers: connecting with retries, running text or
 * prepared queries and updates, controlling transactions by SQL statements, reading the server
 * time, and listing or dropping tables. Subclasses supply the URI prefix and the optional postfix
 * that connect joins around the database name. Every operation except connect and close first
 * checks that connect has set the connection, and throws DatabaseConnectionException if it has
 * not; SQLExceptions are wrapped the same way. Queries return a QueryResult that owns its
 * statement and must be closed by the caller, while the update helpers close their statements
 * themselves. Most SQL text that runs is echoed to standard error with a leading #.
 */
package tellevia.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DatabaseConnection {

    /**
     * connect keeps trying while its counter, which starts at 1, is below this value, so at most
     * 49 attempts are made.
     */
    private static final int CONNECTION_MAX_TRIALS = 50;
    /**
     * Pause after each failed attempt; with 49 failures the worst case spends about 49 seconds
     * asleep before giving up.
     */
    private static final int CONNECTION_TRIAL_WAIT_MSEC = 1000;

    /**
     * Pairs a ResultSet with the Statement that produced it, so one close call releases both;
     * closing a JDBC Statement also closes its current ResultSet.
     */
    public static class QueryResult {
        private ResultSet resultSet;

        private Statement statement;

        public QueryResult(ResultSet resultSet, Statement statement) {
            this.resultSet = resultSet;
            this.statement = statement;
        }

        public ResultSet getResultSet() throws DatabaseConnectionException {
            return this.resultSet;
        }

        public void close() throws DatabaseConnectionException {
            // A null statement is allowed, and then close does nothing.
            if (this.statement != null) {
                try {
                    this.statement.close();
                } catch (SQLException e) {
                    throw new DatabaseConnectionException("statement can't close", e);
                }
            }
        }

        /**
         * Reads the whole result and requires exactly one row: zero rows or a second row throw. An
         * SQL NULL comes back as 0, as JDBC getLong does. The cursor is used up, so a second call
         * finds no rows and throws.
         */
        public long getSingleLongValue(int columnIndex) throws DatabaseConnectionException {
            boolean found = false;
            long value = 0;
            try {
                while (this.resultSet.next()) {
                    if (found) {
                        throw new DatabaseConnectionException("found multiple data in column " + columnIndex);
                    } else {
                        found = true;
                        value = this.resultSet.getLong(columnIndex);
                    }
                }
            } catch (SQLException e) {
                throw new DatabaseConnectionException(e);
            }
            if (!found) {
                throw new DatabaseConnectionException("data not found in column " + columnIndex);
            }
            return value;
        }
    }

    /**
     * Set by connect and used by every helper; close leaves the reference in place.
     */
    private Connection connection = null;

    protected abstract String getDatabaseURIPrefix();

    protected abstract String getDatabaseURIPostfix();

    /**
     * Package-private, so subclasses must live in the tellevia.sql package.
     */
    DatabaseConnection() {
    }

    public void connect(String databaseName, String user, String passwd) throws DatabaseConnectionException {
        // n counts attempts; a successful attempt leaves the loop with break, and a failed one
        // sleeps, increments n and loops again.
        int n = 1;
        while (n < CONNECTION_MAX_TRIALS) {
            try {
                String databaseURI = this.getDatabaseURIPrefix() + databaseName;
                String postfix = this.getDatabaseURIPostfix();
                if (postfix != null) {
                    databaseURI += postfix;
                }
                this.connection = DriverManager.getConnection(databaseURI, user, passwd);
            } catch (Exception e) {
                System.err.println();
                System.err.println(e.getMessage() + "recconect count = " + n);
                try {
                    Thread.sleep(CONNECTION_TRIAL_WAIT_MSEC);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                ++n;
                continue;
            }
            break;
        }
        // Reaching the limit means every attempt failed; n above 1 means earlier attempts failed
        // before a later one succeeded.
        if (n >= CONNECTION_MAX_TRIALS) {
            throw new DatabaseConnectionException("connection not established");
        } else if (n != 1) {
            System.err.println("connected!!");
        }
    }

    public void close() throws DatabaseConnectionException {
        // With no connection yet, close does nothing.
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (SQLException e) {
                throw new DatabaseConnectionException("connection closing failed, sql error [" + e.getMessage() + "]", e);
            }
        }
    }

    public void startTransaction() throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("start transaction failed, connection not established");
        }
        try {
            // The transaction is opened by sending SQL text through executeQuery, and the result
            // is closed at once.
            this.executeQuery("START TRANSACTION").close();
        } catch (DatabaseConnectionException e) {
            throw new DatabaseConnectionException("start transaction failed: " + e.getMessage());
        }
    }

    public void endTransaction() throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("end transaction failed, connection not established");
        }
        // Ending a transaction is just a commit; no other statement is sent.
        this.commit();
    }


    public void commit() throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("commit transaction failed, connection not established");
        }
        try {
            this.executeQuery("COMMIT").close();
        } catch (DatabaseConnectionException e) {
            throw new DatabaseConnectionException("commit failed: " + e.getMessage());
        }
    }


    public void rollback() throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("rollback failed, connection not established");
        }
        try {
            this.executeQuery("ROLLBACK").close();
        } catch (DatabaseConnectionException e) {
            throw new DatabaseConnectionException("rollback failed: " + e.getMessage());
        }
    }


    public Date getCurrentTime() throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("can't get current time, connection is not established yet");
        }
        Statement s = null;
        try {
            // A private statement is used here, so the query is not echoed; the column is aliased
            // time so it can be read by name.
            s = this.connection.createStatement();
            ResultSet r = s.executeQuery("SELECT NOW() time");
            Timestamp ret = null;
            if (r.next()) {
                ret = r.getTimestamp("time");
            } else {
                throw new DatabaseConnectionException("can't get current time, unexpected database response");
            }
            // A second row counts as an unexpected response, just as no row does.
            if (r.next()) {
                throw new DatabaseConnectionException("can't get current time, unexpected database response");
            }
            return ret;
        } catch (SQLException e) {
            throw new DatabaseConnectionException("can't get current time, sql error [" + e.getMessage() + "]", e);
        } finally {
            // If closing fails, the exception thrown from finally replaces the return value or any
            // earlier exception.
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    throw new DatabaseConnectionException("connection closing failed, sql error [" + e.getMessage() + "]", e);
                }
            }
        }
    }

    public PreparedStatement prepareStatement(String sqlString) throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("prepared statement failed, connection not established");
        }
        try {
            // The caller owns the returned statement: executeQuery hands it to a QueryResult that
            // closes it, and executeUpdate closes it after running.
            return this.connection.prepareStatement(sqlString);
        } catch (SQLException e) {
            throw new DatabaseConnectionException("prepaerd statement failed: " + e.getMessage(), e);
        }
    }


    public QueryResult executeQuery(String sqlString) throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("query failed, connection not established");
        }
        Statement s = null;
        try {
            System.err.println("#" + sqlString);
            // The statement stays open inside the returned QueryResult, and the caller must close
            // that result.
            s = this.connection.createStatement();
            ResultSet r = s.executeQuery(sqlString);
            return new QueryResult(r, s);
        } catch (SQLException e) {
            throw new DatabaseConnectionException("query failed: " + e.getMessage(), e);
        }
    }

    public QueryResult executeQuery(PreparedStatement statement) throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("query failed, connection not established");
        }
        try {
            // The statement goes into the QueryResult, so closing the result also closes the
            // prepared statement and it cannot be run again.
            ResultSet r = statement.executeQuery();
            return new QueryResult(r, statement);
        } catch (SQLException e) {
            throw new DatabaseConnectionException("query failed: " + e.getMessage(), e);
        }
    }

    public int executeUpdate(String sqlString) throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("connection not established");
        }
        Statement s = null;
        try {
            s = this.connection.createStatement();
            System.err.println("#" + sqlString);
            // Returns the affected-row count from JDBC; the statement is closed in finally whether
            // the update succeeds or fails.
            int count = s.executeUpdate(sqlString);
            return count;
        } catch (SQLException e) {
            throw new DatabaseConnectionException("update failed: " + e.getMessage(), e);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    throw new DatabaseConnectionException("statement can't close", e);
                }
            }
        }
    }


    public int executeUpdate(PreparedStatement statement) throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("connection not established");
        }
        try {
            // The statement is closed in finally even on success, so each prepared statement runs
            // only one update through here.
            int count = statement.executeUpdate();
            return count;
        } catch (SQLException e) {
            throw new DatabaseConnectionException("update failed: " + e.getMessage(), e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    throw new DatabaseConnectionException("statement can't close", e);
                }
            }
        }
    }


    public void dropAllTables() throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("can't drop all tables because connection is not established yet");
        }
        Statement s = null;
        ResultSet r = null;
        try {
            s = this.connection.createStatement();
            // SHOW TABLES is MySQL syntax that lists the current database's tables, with the name
            // in the first column.
            r = s.executeQuery("SHOW TABLES");
            while (r.next()) {
                Statement d = null;
                try {
                    // Each DROP needs its own statement, because executing again on s would close
                    // the ResultSet that is still being iterated.
                    d = this.connection.createStatement();
                    // Names are back-quoted, and IF EXISTS keeps a table that is already gone from
                    // raising an error.
                    String sql = "DROP TABLE IF EXISTS `" + r.getString(1) + "`";
                    System.err.println("#" + sql);
                    d.executeUpdate("DROP TABLE IF EXISTS `" + r.getString(1) + "`");
                    d.close();
                } catch (SQLException e) {
                    throw new DatabaseConnectionException("`drop table' failed", e);
                } finally {
                    if (d != null) {
                        try {
                            d.close();
                        } catch (SQLException e) {
                            throw new DatabaseConnectionException("statement can't close", e);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DatabaseConnectionException("`drop all tables' failed", e);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    throw new DatabaseConnectionException("statement can't close", e);
                }
            }
        }
    }


    public void dropTableIfExists(String tableName) throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("can't drop table [" + tableName + "]" + " because connection is not established yet");
        }
        Statement d = null;
        try {
            d = this.connection.createStatement();
            // The name is back-quoted, and IF EXISTS makes a missing table a no-op.
            String sql = "DROP TABLE IF EXISTS `" + tableName + "`";
            System.err.println("#" + sql);
            d.executeUpdate("DROP TABLE IF EXISTS `" + tableName + "`");
        } catch (SQLException e) {
            throw new DatabaseConnectionException("`drop table' failed", e);
        } finally {
            if (d != null) {
                try {
                    d.close();
                } catch (SQLException e) {
                    throw new DatabaseConnectionException("statement can't close", e);
                }
            }
        }
    }


    public List<String> showTables() throws DatabaseConnectionException {
        if (this.connection == null) {
            throw new DatabaseConnectionException("can't show tables because connection is not established yet");
        }
        List<String> ret = new ArrayList<String>();
        Statement s = null;
        try {
            s = this.connection.createStatement();
            ResultSet r = s.executeQuery("SHOW TABLES");
            // Names come in the order the server returns them; a database with no tables gives an
            // empty list.
            while (r.next()) {
                ret.add(r.getString(1));
            }
        } catch (SQLException e) {
            throw new DatabaseConnectionException("show tables failed", e);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    throw new DatabaseConnectionException("can't close statement", e);
                }
            }
        }
        return ret;
    }

    public long getMaxLongValueFromTable(String tableName, String columnName) throws DatabaseConnectionException {
        QueryResult r = null;
        try {
            // The result is closed in finally whether reading succeeds or fails.
            r = this.executeQuery("SELECT MAX(`" + columnName + "`)" + " FROM `" + tableName + "`");
            // MAX over an empty table gives one NULL row, which getSingleLongValue returns as 0.
            return r.getSingleLongValue(1);
        } finally {
            if (r != null) {
                r.close();
            }
        }
    }
}
