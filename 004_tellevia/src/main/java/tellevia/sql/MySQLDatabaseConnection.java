/*
 * Supplies MySQL-specific JDBC URI parts for the parent class: a fixed localhost prefix and a
 * suffix.
 */
package tellevia.sql;

public class MySQLDatabaseConnection extends DatabaseConnection {

    @Override
    protected String getDatabaseURIPrefix() {
        final String prefix = "jdbc:mysql://localhost/";
        return prefix;
    }

    @Override
    protected String getDatabaseURIPostfix() {
        // Query parameters asking the MySQL driver for Unicode with UTF-8 character encoding.
        final String postfix = "?useUnicode=true&characterEncoding=UTF-8";
        return postfix;
    }
}
