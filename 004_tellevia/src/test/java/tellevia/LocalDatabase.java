/*
 * Test helper that creates a fresh database and loads the schema file into it statement by
 * statement. It can also start a daemon on that database and talk to the daemon over a socket.
 * Each statement runs on its own connection, opened and closed per call. Files are found relative
 * to the working directory, through the ../004_tellevia prefix. Tests call drop at the end to
 * remove the database.
 */
package tellevia;

import tellevia.server.TelleviaDaemon;
import tellevia.sql.MySQLDatabaseConnectionFactory;
import tellevia.strage_manager.DBMSStrageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A database of its own for a test run on the local MariaDB (root, empty password), laid out by
 * the shipped etc/tellevia.sql, and a daemon serving it.
 */
public class LocalDatabase {
    /**
     * nanoTime keeps the names of separate instances apart, so runs do not share tables.
     */
    public final String name = "tellevia_test_" + System.nanoTime();

    public LocalDatabase() throws Exception {
        new MySQLDatabaseConnectionFactory().loadClass();
        String sql = new String(Files.readAllBytes(new File("../004_tellevia/etc/tellevia.sql").toPath()), "UTF-8");
        // A null database connects to the server with no default database, as creating one needs.
        execute(null, "CREATE DATABASE `" + name + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_bin");
        // Line comments are removed before splitting at ';', so a ';' inside a comment cannot cut
        // a statement.
        for (String statement : sql.replaceAll("--[^\n]*", "").split(";")) {
            // Skips the empty or blank text after the last ';'.
            if (statement.trim().length() > 0) {
                execute(name, statement);
            }
        }
    }

    private static void execute(String database, String sql) throws Exception {
        Connection c = DriverManager.getConnection("jdbc:mysql://localhost/" + (database == null ? "" : database), "root", "");
        try {
            Statement s = c.createStatement();
            s.executeUpdate(sql);
        } finally {
            c.close();
        }
    }

    public DBMSStrageManager connect() throws Exception {
        DBMSStrageManager strage = new DBMSStrageManager(new MySQLDatabaseConnectionFactory().create());
        strage.connect(name, "root", "");
        return strage;
    }

    public void drop() throws Exception {
        execute(null, "DROP DATABASE IF EXISTS `" + name + "`");
    }

    /**
     * Starts a daemon on port (0: a free one) in a background thread and returns its port.
     */
    public int startDaemon(int port) throws Exception {
        if (port == 0) {
            // Port 0 lets the system choose a free port, which is released so the daemon can bind
            // it.
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
        }
        final TelleviaDaemon daemon = new TelleviaDaemon(port, name, "root", "");
        Thread t = new Thread() {
            public void run() {
                daemon.run();
            }
        };
        // A daemon thread does not keep the test JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        // Polls up to 100 times at 100 ms, about 10 seconds, until a connection succeeds.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("localhost", port).close();
                return port;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("daemon did not start on " + port);
    }

    /**
     * Sends request to the daemon and reads the reply until the daemon closes the connection.
     */
    public static String send(int port, String request) throws Exception {
        Socket socket = new Socket("localhost", port);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                reply.write(buf, 0, n);
            }
            // Decoded only after the whole reply is read, so a UTF-8 character split across two
            // reads stays intact.
            return reply.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    public static String resource(String name) throws Exception {
        return new String(Files.readAllBytes(new File("../004_tellevia/src/test/resources/tellevia/" + name).toPath()), "UTF-8");
    }
}
