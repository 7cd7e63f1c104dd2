/*
 * A checked exception for the database layer's connection, query and conversion failures, with a
 * subtype that also records the name of a class that failed to load.
 */
package tellevia.sql;

public class DatabaseConnectionException extends Exception {

    private static final long serialVersionUID = 0;


    public DatabaseConnectionException(String message) {
        super(message);
    }

    public DatabaseConnectionException(Throwable throwable) {
        super(throwable);
    }

    public DatabaseConnectionException(String message, Throwable throwable) {
        super(message, throwable);
    }


    public static class ClassLoadFailedDatabaseConnectionException extends DatabaseConnectionException {

        private static final long serialVersionUID = 0;

        /**
         * The class name passed to the constructor, returned unchanged by getFailedClassName.
         */
        private String failedClassName;

        public ClassLoadFailedDatabaseConnectionException(String message, String failedClassName) {
            super(message);
            this.failedClassName = failedClassName;
        }

        public ClassLoadFailedDatabaseConnectionException(String message, String failedClassName, Throwable throwable) {
            super(message, throwable);
            this.failedClassName = failedClassName;
        }

        public String getFailedClassName() {
            return this.failedClassName;
        }
    }
}
