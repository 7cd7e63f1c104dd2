/*
 * Reads a request from a file or standard input, sends it to a server and converts the XML
 * response into CSV on standard output. A required config file names the feature element through a
 * prefixed name, and getFeatureNameFromConfig resolves it to a namespace and local name. The steps
 * run in a fixed order: parse options, read the config, open the input, exchange the request over
 * a socket, then convert with XmlToCsvConverter. Every failure ends the process with status 1
 * through System.exit or the outer catch, and the socket is closed in finally.
 */
package telbeTor;

import tellevia.util.FatalException;
import tellevia.xml.QName;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.NodeUtil;
import tellevia.xml.util.XMLFormatConverter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import xmlCsv.XmlToCsvConverter;

public class MispGetFeatureResponceToCsv {

    /**
     * Name of the config element that must appear exactly once as a child of the config file's
     * root element.
     */
    private static final UniversalName FEATURE_NAME_CONFIG =
        new UniversalName("http://www.kedm.bosai.go.jp/tools/XmlCsv/config", "feature");

    private static final String DEFAULT_MISP_HOST = "localhost";
    private static final int DEFAULT_MISP_PORT = 5050;


    /**
     * Parses the command line; --config is optional at this level, and main enforces that it is
     * present.
     */
    public static class MispGetFeatureResponceToCsvOptionAnalyzer {
        private String[] args;
        private String programName;
        private String filePath;
        private String configFilePath;
        private String csvEncoding;
        private String csvNewline;
        private String host;
        private int    port;
        private boolean helpFlag = false;
        private boolean debugFlag = false;
        private boolean readFromSocket = false;

        /**
         *
         * @param args specified options to main method of {@link MispGetFeatureResponceToCsv}.
         * @param programName program name, which will displayed in help message.
         * @param defaultMispHost MISP host used when no host option is given.
         * @param defaultMispPort MISP port used when no port option is given.
         */
        public MispGetFeatureResponceToCsvOptionAnalyzer(String[] args, String programName, String defaultMispHost, int defaultMispPort) {
            this.args = args.clone();
            this.programName = programName;

            this.filePath = null;
            this.configFilePath = null;
            this.csvEncoding = "UTF-8";
            // CSV lines end with CRLF unless --csv-newline-type says otherwise.
            this.csvNewline = "\r\n";
            this.host = defaultMispHost;
            this.port = defaultMispPort;

            // Set here and never changed by any option, so main takes the socket branch.
            this.readFromSocket = true;
        }

        /**
         * Follows the same rules as the CSV-sending tool: the last value of a repeated option
         * wins, and the first error returns false. This version adds --config and
         * --csv-newline-type, and has no --stdout.
         */
        public boolean analyze() {
            for (int index = 0; index < args.length; index++) {
                String arg = args[index];
                int numArgs = args.length - index - 1;   /* unread arguments */

                if (arg.equals("--help")) {
                    helpFlag = true;

                } else if (arg.equals("--debug")) {
                    debugFlag = true;

                } else if (arg.equals("--config")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    index++;
                    configFilePath = args[index];

                } else if (arg.equals("--csv-encoding")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    index++;
                    csvEncoding = args[index];

                } else if (arg.equals("--csv-newline-type")) {
                    if (numArgs < 1) {
                        return false;
                    }
                    index++;
                    String type = args[index];
                    // The type names are matched case-sensitively; "LF" maps to "\n", while "lf"
                    // falls into the error branch.
                    if (type.equals("LF")) {
                        csvNewline = "\n";
                    } else if (type.equals("CR")) {
                        csvNewline = "\r";
                    } else if (type.equals("CRLF")) {
                        csvNewline = "\r\n";
                    } else {
                        System.err.println("invalid newline type [" + type + "], "
                                           + "expected was one of " + "[LF|CR|CRLF]");
                        return false;
                    }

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

                } else {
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

        public void printHelp(OutputStream out) {
            String mes = "";
            // The usage line marks --config as required even though analyze() accepts its absence.
            mes += "Usage: " + programName + " --config CONFIG_FILE [options] [FILE]" + "\n";
            mes += "Possible options are:\n";
            mes += "      --help\n";
            mes += "      --debug\n";
            mes += "   -h,--host HOST\n";
            mes += "   -p,--port PORT\n";
            mes += "      --config CONFIG_FILE\n";
            mes += "      --csv-encoding [UTF-8|EUC-JP|ISO-2022-JP|Shift_JIS]\n";
            mes += "      --csv-newline-type [LF|CR|CRLF]\n";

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

        public String getConfigFilePath() {
            return configFilePath;
        }

        public String getCsvEncoding() {
            return csvEncoding;
        }

        public String getCsvNewline() {
            return csvNewline;
        }

        public boolean getReadFromSocket() {
            return readFromSocket;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    public static void main(String[] args) {

        Socket socket = null;

        try {
            MispGetFeatureResponceToCsvOptionAnalyzer opt =
                new MispGetFeatureResponceToCsvOptionAnalyzer(args, "MispGetFeatureResponceToCsv", DEFAULT_MISP_HOST, DEFAULT_MISP_PORT);
            if (! opt.analyze()) {
                opt.printHelp(System.err);
                System.exit(1);
            } else if (opt.getHelp()) {
                opt.printHelp(System.out);
                System.exit(0);
            }

            /* open and analyze configuration file */
            InputStream configInput = null;
            // The config is checked and parsed before the input is opened or a connection is made,
            // so config errors exit without contacting the server.
            if (opt.getConfigFilePath() == null) {
                System.err.println("config file not specified");
                System.exit(1);
            } else {
                try {
                    configInput = new FileInputStream(opt.getConfigFilePath());
                } catch (FileNotFoundException e) {
                    System.err.println("file [" + opt.getConfigFilePath() + "] not found");
                    System.exit(1);
                }
            }
            UniversalName featureName = getFeatureNameFromConfig(configInput);

            /* open the input stream */
            InputStream in = null;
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
            /* communicate with MISP */
            InputStream xmlInput;
            // Sends the whole request first, then reads the response stream from the same socket.
            if (opt.getReadFromSocket()) {
                /* exchange request version */
                try {
                    socket = new Socket(opt.getHost(), opt.getPort());
                } catch (ConnectException e) {
                    System.err.println("Can't connect to host [" + opt.getHost() + "], " + "port " + opt.getPort() + ": " + e.getMessage());
                    System.exit(1);
                }
                // The returned stream belongs to the socket, so the socket must stay open until
                // conversion finishes; it is closed only in finally.
                xmlInput = getSocketResponse(socket, in);
            } else {
                /* file version */
                xmlInput = in;
            }

            /* convert the XML response to CSV */
            XmlToCsvConverter conv = new XmlToCsvConverter();
            // CSV always goes to standard output, using the chosen encoding and line ending.
            conv.convert(xmlInput, System.out, featureName, opt.getCsvEncoding(), opt.getCsvNewline(), opt.getDebug());

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        } finally {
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

    /**
     * Parses the config into a DOM and requires exactly one feature element under its root. That
     * element's text is read as a prefixed name such as "p:Road", and the prefix is resolved
     * against the namespace declarations in scope at that element. The namespace and local name,
     * for example (namespace of p, "Road"), are then returned. A parse failure is rethrown as
     * FatalException, and the other problems exit with status 1.
     */
    private static UniversalName getFeatureNameFromConfig(InputStream configInput)
        throws FatalException {

        Element config;
        try {
            config = XMLFormatConverter.streamToDOMDocument(configInput).getDocumentElement();
        } catch (TransformerException e) {
            throw new FatalException(e.getMessage(), e);
        }
        List<Element> featureNameList = ElementUtil.getChildElements(config, FEATURE_NAME_CONFIG);
        // Zero or several feature elements end the process, so get(0) below runs only when there
        // is exactly one.
        if (featureNameList.size() == 0) {
            System.err.println("invalid config, " + FEATURE_NAME_CONFIG + " not found");
            System.exit(1);
        } else if (featureNameList.size() >= 2) {
            System.err.println("invalid config, " + FEATURE_NAME_CONFIG + " multiply defined");
            System.exit(1);
        }
        Element featureElement = featureNameList.get(0);
        // The QName is built from the text gathered from the element's child nodes, and its syntax
        // is checked before the prefix lookup.
        QName featureQName = new QName(ElementUtil.getChildNodesWholeText(featureElement));
        if (! featureQName.isValid()) {
            System.err.println("invalid QName [" + featureQName + "]");
            System.exit(1);
        }
        String featureNamespace = NodeUtil.lookupNamespaceURI(featureElement, featureQName.getPrefix());
        return new UniversalName(featureNamespace, featureQName.getLocalName());
    }

    /**
     * Forwards the request byte by byte until the input reaches end of stream, then hands back the
     * socket's input stream for the response. The request stream is not closed here.
     */
    private static InputStream getSocketResponse(Socket socket, InputStream in) throws IOException {
        for (;;) {
            int ch = in.read();
            if (ch == -1) break;
            socket.getOutputStream().write(ch);
        }

        return socket.getInputStream();
    }
}
