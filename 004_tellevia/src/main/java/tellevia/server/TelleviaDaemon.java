/*
 * Runs the server from the command line. main parses options with a TelleviaDaemonOptionAnalyzer,
 * loads the driver class through MySQLDatabaseConnectionFactory, and starts a TelleviaDaemon whose
 * run loop accepts connections on one port. Each accepted socket gets a ConnectionHandler with its
 * own database connection and a new thread. The exit status is 0 only for --help; a bad option, a
 * driver class that cannot load, or run returning all end with status 1.
 */
package tellevia.server;

import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.MySQLDatabaseConnectionFactory;
import tellevia.util.PortNumberValidator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

// クラスDarumaDaemonは、ネットワークを待ち受け
// 接続を確立し、接続ごとの処理を実行するためのクラスです。
public class TelleviaDaemon {
    /**
     * Defaults that main passes to the option parser for any option not given on the command line.
     */
    public static final int DEFAULT_PORT = 5050;
    public static final String DEFAULT_DATABASE_NAME = "tellevia$devel";
    public static final String DEFAULT_USER = "tellevia";
    public static final String DEFAULT_PASSWORD = "";
    
    private int port;
    private String databaseName, user, password;
    
    /**
     * Copied into each ConnectionHandler as it is created, so setDebug must be called before run
     * to affect connections.
     */
    private boolean debug;
    
    public TelleviaDaemon(int port, String databaseName, String user, String password) {
       this.port = port;
       this.debug = false;
       this.databaseName = databaseName;
       this.user = user;
       this.password = password;
    }
    
    // メソッドrunは、クライアントから通信接続の
    // 確立を待ち受けるための機能を持ちます。
    // 接続が確立された場合は、そのクライアントとの通信を
    // 処理するためのコネクションハンドラをスレッドを別途起動することで
    // 実現します。
    public boolean run() {
        try {
            // The port is checked by PortNumberValidator before binding, since the option parser
            // accepts any integer.
            if (PortNumberValidator.check(this.port)) {
                ServerSocket socket = new ServerSocket(this.port);
                while(true) {
                    // accept blocks until a client connects; the loop has no exit, so run returns
                    // only through an exception or the invalid-port branch.
                    Socket s = socket.accept();
                    ConnectionHandler c;
                    // The handler, and with it the database connection, is created on this
                    // accepting thread, so the next accept waits until the connection attempt
                    // finishes; a failed connection is logged and the loop moves on to the next
                    // client.
                    try {
                        c = new ConnectionHandler(s, this.databaseName, this.user, this.password, this.debug);
                    } catch (DatabaseConnectionException e) {
                        System.err.println(e.getMessage());
                        continue;
                    }
                    // Each client is served on a new thread, with no limit on how many run at
                    // once.
                    Thread th = new Thread(c);
                    th.start();
                }
            } else {
                System.err.println("configuration error: invalid port number: " + this.port);
                return false;
            }
        } catch (BindException e) {
            System.err.println("Can't bind server socket: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after a bind or I/O failure; run never returns true.
        return false;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    // メインメソットは、コマンドラインから実行可能なバイナリを動かすために
    // 必要となる機能を持ちます。
    public static void main(String[] args) {
        try {
            TelleviaDaemonOptionAnalyzer opt = new TelleviaDaemonOptionAnalyzer(args, "TelleviaDaemon", 
                TelleviaDaemon.DEFAULT_PORT, TelleviaDaemon.DEFAULT_DATABASE_NAME, TelleviaDaemon.DEFAULT_USER, TelleviaDaemon.DEFAULT_PASSWORD);
            // Parse errors print usage to standard error and exit 1; --help is honoured only when
            // all options parsed, and it prints to standard output and exits 0.
            if (!opt.analyze()) {
                opt.printHelp(System.err);
                System.exit(1);
            } else if (opt.getHelp()) {
                opt.printHelp(System.out);
                System.exit(0);
            }
            try {
                // The driver class is loaded once before any socket is opened, so a missing class
                // fails at startup rather than on the first connection.
                new MySQLDatabaseConnectionFactory().loadClass();
            } catch (DatabaseConnectionException.ClassLoadFailedDatabaseConnectionException e) {
                System.err.println("Can't load class: " + e.getFailedClassName());
                System.exit(1);
            }
            TelleviaDaemon daemon = new TelleviaDaemon(opt.getPortNumber(), opt.getDatabaseName(), opt.getUser(), opt.getPassword());
            daemon.setDebug(opt.getDebug());
            if (!daemon.run()) {
                System.exit(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Parses the daemon's command-line options over defaults given to the constructor; analyze
     * must run before the getters, which otherwise return those defaults.
     */
    public static class TelleviaDaemonOptionAnalyzer {
        private String[] args;
        private String programName;
        private int portNumber;
        private String databaseName;
        private String user;
        private String password;
        private boolean helpFlag = false;
        private boolean debugFlag = false;
        
        public TelleviaDaemonOptionAnalyzer(String[] args, String programName,
                    int defaultPortNumber,
                    String defaultDatabaseName,
                    String defaultUser,
                    String defaultPassword) {
            // Works on a copy, so later changes to the caller's array do not affect parsing.
            this.args = args.clone();
            this.programName = programName;
            this.portNumber = defaultPortNumber;
            this.databaseName = defaultDatabaseName;
            this.user = defaultUser;
            this.password = defaultPassword;
        }
        
        public boolean analyze() {
            for (int index = 0; index < args.length; index++) {
                String arg = args[index];
                // Counts the arguments after the current one, to check that an option needing a
                // value has one.
                int numArgs = args.length - index - 1;
                if (arg.equals("--help")) {
                    this.helpFlag = true;
                } else if (arg.equals("--port")) {
                    // A value-taking option at the end of the line makes analyze fail without a
                    // message.
                    if (numArgs < 1) {
                        return false;
                    }
                    try {
                        // Any int is accepted here, including negative ones, because range
                        // checking is left to run; repeated options overwrite earlier ones, so
                        // "--port 1 --port 2" leaves 2.
                        this.portNumber = Integer.parseInt(args[index + 1]);
                        // Skips the value just consumed, so it is not read as an option.
                        index++;
                    } catch (NumberFormatException e) {
                        System.err.println("invalid port number: " + args[index + 1]);
                        return false;
                    }
                } else if (arg.equals("--database")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    this.databaseName = args[index + 1];
                    index++;
                } else if (arg.equals("--user")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    this.user = args[index + 1];
                    index++;
                } else if (arg.equals("--password")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    this.password = args[index + 1];
                    index++;
                } else if (arg.equals("--debug")) {
                    this.debugFlag = true;
                } else {
                    // Any unrecognised argument, including a stray value with no option before it,
                    // stops parsing.
                    System.err.println("invalid option: " + arg);
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Builds the whole usage text first and prints it in one call through a PrintStream over
         * the given stream.
         */
        public void printHelp(OutputStream out) {
            String mes = "";
            mes = mes + "Usage: " + this.programName + " [options]" + "\n";
            mes = mes + "Possible options are:\n";
            mes = mes + "      --help\n";
            mes = mes + "      --port PORT\n";
            mes = mes + "      --database DATABASE_NAME\n";
            mes = mes + "      --user USER_NAME\n";
            mes = mes + "      --password PASSWORD\n";
            mes = mes + "      --debug\n";
            PrintStream p = new PrintStream(out);
            p.print(mes);
        }
        
        public boolean getHelp() {
            return helpFlag;
        }
        
        public int getPortNumber() {
            return this.portNumber;
        }
        
        public String getDatabaseName() {
            return this.databaseName;
        }
        
        public String getUser() {
            return this.user;
        }
        
        public String getPassword() {
            return this.password;
        }

        public boolean getDebug() {
            return this.debugFlag;
        }
    }
}
