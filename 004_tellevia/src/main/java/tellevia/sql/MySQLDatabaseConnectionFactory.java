/*
 * Loads the MySQL JDBC driver class by name and creates new MySQLDatabaseConnection objects. If
 * the driver class cannot be found, the ClassNotFoundException is wrapped in a
 * ClassLoadFailedDatabaseConnectionException that also carries the driver's class name.
 */
package tellevia.sql;

public class MySQLDatabaseConnectionFactory {

    public static final String DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";

    /**
     * Loads the JDBC driver; call once before the first connection.
     */
    public void loadClass() throws DatabaseConnectionException.ClassLoadFailedDatabaseConnectionException {
        try {
            Class.forName(DRIVER_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            throw new DatabaseConnectionException.ClassLoadFailedDatabaseConnectionException(
                    "JDBC driver not found", DRIVER_CLASS_NAME, e);
        }
    }

    public DatabaseConnection create() {
        return new MySQLDatabaseConnection();
    }
}
