/*
 * Reads a CSV table from a file or standard input and sends it as XML to a server or to standard
 * output. The nested option analyzer parses the command line first, and main reads all its
 * settings from it. CsvReader turns the input into a list of rows. TableToXmlConverter then writes
 * them between the MISP_HEADER and MISP_FOOTER fragments. With a socket, the server's reply is
 * echoed to standard out, and the socket is closed in the finally block.
 */
package telbeTor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import xmlCsv.CsvReader;
import xmlCsv.TableToXmlConverter;

public class CsvToMispInsert {

    /**
     * Host and port used when neither -h/--host nor -p/--port is given on the command line.
     */
    private static final String DEFAULT_MISP_HOST = "localhost";
    private static final int DEFAULT_MISP_PORT = 5050;

    /**
     * FormatNo.4 Namespace.
     *
     */
    private static final String FORMAT_NO4_NAMESPACE = "http://www.infosharp.org/schemas/dml";

    /**
     * Fragment of header for MISP transaction.
     *
     */
    private static final String MISP_HEADER = "<misp:Transaction xmlns:misp=\"http://www.infosharp.org/misp\">\n"
        + "  <misp:Insert>\n";

    /**
     * Fragment of footer for MISP transaction.
     *
      */
    private static final String MISP_FOOTER = "  </misp:Insert>\n</misp:Transaction>\n";

    /**
     * Indent of XML payload fragment.
     *
     */
    private static final int MISP_PAYLOAD_INDENT = 2;


    /**
     * Holds the parsed command-line settings; until analyze() has run, every getter returns the
     * constructor defaults (no file, UTF-8, default host and port, all flags false).
     */
    public static class CsvToMispInsertOptionAnalyzer {
        private String[] args;
        private String programName;
        private String filePath;
        private String csvEncoding;
        private String host;
        private int    port;
        private boolean helpFlag = false;
        private boolean debugFlag = false;
        private boolean outputToStdout = false;

        /**
         *
         * @param args specified options to main method of {@link CsvToMispInsert}.
         * @param programName program name, which will displayed in help message.
         * @param defaultMispHost MISP host used when no host option is given.
         * @param defaultMispPort MISP port used when no port option is given.
         */
        public CsvToMispInsertOptionAnalyzer(String[] args, String programName, String defaultMispHost, int defaultMispPort) {
            // Copies the array, so later changes to the caller's array do not affect parsing.
            this.args = args.clone();
            this.programName = programName;

            this.filePath = null;
            this.csvEncoding = "UTF-8";
            this.host = defaultMispHost;
            this.port = defaultMispPort;
        }

        /**
         * Walks the arguments left to right and returns false on the first error: a missing value,
         * a non-integer port, an unknown dash option or a second file path. A repeated option
         * keeps its last value, and --help does not stop parsing, so "--help -p x" still returns
         * false.
         */
        public boolean analyze() {
            for (int index = 0; index < args.length; index++) {
                String arg = args[index];
                // Counts the arguments after the current one; for args of length 3 at index 2 it
                // is 0, so a trailing "--host" has no value and fails.
                int numArgs = args.length - index - 1;   /* unread arguments */

                if (arg.equals("--help")) {
                    helpFlag = true;

                } else if (arg.equals("--debug")) {
                    debugFlag = true;

                } else if (arg.equals("--csv-encoding")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    index++;
                    csvEncoding = args[index];

                } else if (arg.equals("--host") || arg.equals("-h")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    index++;
                    host = args[index];

                } else if (arg.equals("--port") || arg.equals("-p")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    index++;
                    try {
                        port = Integer.parseInt(args[index]);
                    } catch (NumberFormatException e) {
                        System.err.println("invalid port number: " + args[index]);
                        return false;
                    }

                } else if (arg.equals("--stdout")) {
                    outputToStdout = true;

                } else {
                    // Any unmatched argument starting with "-" is rejected, so a lone "-" is
                    // reported as an invalid option rather than meaning standard input.
                    if (arg.startsWith("-")) {
                        /* invalid option appear */
                        System.err.println("invalid option: " + arg);
                        return false;
                    }
                    if (filePath != null) {
                        /* multiply input file */
                        System.err.println("file path multiply specified");
                        return false;
                    }
                    filePath = arg;
                }
            }

            return true;
        }

        /**
         * Builds the whole usage text and prints it in one call; the given stream is not closed.
         */
        public void printHelp(OutputStream out) {
            String mes = "";
            mes += "Usage: " + programName + " [options] [FILE]" + "\n";
            mes += "Possible options are:\n";
            mes += "      --help\n";
            mes += "      --debug\n";
            mes += "   -h,--host HOST\n";
            mes += "   -p,--port PORT\n";
            mes += "      --csv-encoding [UTF-8|EUC-JP|ISO-2022-JP|Shift_JIS]\n";
            mes += "      --stdout\n";

            PrintStream p = new PrintStream(out);
            p.print(mes);
        }

        public boolean getHelp() {
            return helpFlag;
        }

        public boolean getDebug() {
            return debugFlag;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getCsvEncoding() {
            return csvEncoding;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public boolean getOutputToStdout() {
            return outputToStdout;
        }
    }

    public static void main(String[] args) {

        Socket socket = null;

        try {
            CsvToMispInsertOptionAnalyzer opt =
                new CsvToMispInsertOptionAnalyzer(args, "CsvToMispInsert", DEFAULT_MISP_HOST, DEFAULT_MISP_PORT);
            // Parse errors are checked before the help flag, so a bad option wins over --help and
            // the exit status is 1.
            if (! opt.analyze()) {
                opt.printHelp(System.err);
                System.exit(1);
            } else if (opt.getHelp()) {
                opt.printHelp(System.out);
                System.exit(0);
            }

            /* obtain output stream */
            OutputStream out;
            // With --stdout no socket is created, so the response copy and the close in finally
            // are skipped.
            if (opt.getOutputToStdout()) {
                out = System.out;
            } else {
                try {
                    // Only ConnectException is handled here; other I/O failures while connecting
                    // reach the outer catch, which prints a stack trace and exits with 1.
                    socket = new Socket(opt.getHost(), opt.getPort());
                } catch (ConnectException e) {
                    System.err.println("Can't connect to host [" + opt.getHost() + "], " + "port " + opt.getPort() + ": " + e.getMessage());
                    System.exit(1);
                }
                // Reached only after a successful connect, because System.exit does not return.
                out = socket.getOutputStream();
            }

            /* open the input stream */
            InputStream in = null;
            // Without a FILE argument the CSV is read from standard input.
            if (opt.getFilePath() == null) {
                in = System.in;
            } else {
                try {
                    in = new FileInputStream(opt.getFilePath());
                } catch (FileNotFoundException e) {
                    System.err.println("file [" + opt.getFilePath() + "] not found");
                    System.exit(1);
                }
            }

            /* read CSV */
            CsvReader csv = new CsvReader();
            // The whole table is read into memory before any XML is written, so read errors occur
            // before anything is sent.
            List<List<String>> table = csv.read(in, opt.getCsvEncoding(), opt.getDebug());

            /* convert to XML */
            try {
                // The payload is indented by MISP_PAYLOAD_INDENT and wrapped between the header
                // and footer fragments to form one Insert transaction.
                TableToXmlConverter.convert(table, FORMAT_NO4_NAMESPACE, out, MISP_PAYLOAD_INDENT, MISP_HEADER, MISP_FOOTER);
            } catch (TableToXmlConverter.FormatException e) {
                System.err.println("error: " + e.getMessage());
                System.exit(1);
            }

            /* copy the socket response to standard out */
            if (socket != null) {
                // Copies the reply one byte at a time and blocks until the server closes its side
                // of the connection.
                for (;;) {
                    int ch = socket.getInputStream().read();
                    if (ch == -1) break;
                    System.out.write(ch);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
            // Earlier System.exit calls end the JVM without running this block, so the socket is
            // closed here only on normal completion or after a caught exception.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                    System.exit(1);
                }
            }
        }
    }

}
