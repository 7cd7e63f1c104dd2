/*
 * Serves one accepted client connection, meant to run on its own thread. The constructor opens a
 * database connection for it. run wraps the socket streams, passes the request and that storage
 * manager to a SOAPWFSProcessor, and then closes everything. Errors in run are only printed, and
 * the finally block closes the database connection and the socket on every path.
 */
package tellevia.server;

import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.MySQLDatabaseConnectionFactory;
import tellevia.strage_manager.DBMSStrageManager;
import tellevia.util.TeeInputStream;
import tellevia.util.TeeOutputStream;
import tellevia.wfs.SOAPWFSProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// クラスConnectionHandlerは、ネットワークへの
// 接続ごとのリクエストを処理するためのクラスです。
public class ConnectionHandler implements Runnable {
    private Socket socket;
    private DBMSStrageManager strage;
    private boolean debug = false;
    /**
     * Off unless setCompressStreamByGzip(true) is called before run; both directions are then
     * gzip-compressed.
     */
    private boolean compressStreamByGzip = false;
    
    // コンストラクタConnectionHandlerは、ソケットを保持し、
    // データベースへ接続します。
    public ConnectionHandler(Socket s, String databaseName, String user, String passwd, boolean debug)
        throws DatabaseConnectionException {
        this.socket = s;
        this.debug = debug;
        // The database connection is opened here, on the caller's thread, so a connection failure
        // throws DatabaseConnectionException and no handler is made.
        this.strage = new DBMSStrageManager(new MySQLDatabaseConnectionFactory().create());
        try {
            this.strage.connect(databaseName, user, passwd);
        } catch (DatabaseConnectionException e) {
            throw e;
        }      
    }
    
    public void setCompressStreamByGzip(boolean flag) {
        this.compressStreamByGzip = flag;
    }
    
    // メソッドrunは、ソケットの入出力ストリームを通じて
    // クライアントからのリクエストを処理し、最後にソケットを閉じます。
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Gzip wrapping comes first, so the debug tee streams added below sit outside it and
            // copy the uncompressed data to standard output.
            if (compressStreamByGzip) {
                in = new GZIPInputStream(in);
                out = new GZIPOutputStream(out);
            }
            if (debug) {
                in = new TeeInputStream(in, System.out, false);
                out = new TeeOutputStream(out, System.out, false);
            }
            SOAPWFSProcessor p = new SOAPWFSProcessor();
            // Tags the processor's debug output with the client's address and port.
            p.setDebugTag(socket.getInetAddress() + ":" + socket.getPort());
            p.process(in, out, strage);
            try {
                strage.close();
            } catch (DatabaseConnectionException e) {
                throw e;
            }
            // Closing a gzip stream also writes its trailer, so with compression on the client
            // gets a complete stream only after this close.
            out.flush();
            out.close();
            in.close();
            socket.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The connection is closed on every path too; closing it twice has no effect.
                strage.close();
            } catch (DatabaseConnectionException e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
