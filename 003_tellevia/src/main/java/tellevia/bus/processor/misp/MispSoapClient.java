/*
 * Turns a message payload into a SOAP request file, sends it over a TCP socket and makes the
 * server's reply the message's new payload. process resolves the host, port, XSLT template and
 * response suffix, taking each from the message properties when present and otherwise from the
 * instance fields, whose defaults come from system properties. xml2soapRequest writes the request
 * into a temporary file in the work directory, either through XSLT or as a plain copy. sendRequest
 * then streams that file to the server and the reply into a second temporary file. Exceptions in
 * these three methods are logged at debug level and rethrown as a MispSoapException carrying only
 * the cause's message.
 */
package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Processor that converts the message payload into a SOAP request, sends it
 * to a server over a socket and replaces the payload with the response.
 */
public class MispSoapClient
    implements Processor {
    private static Log log = LogFactory.getLog(MispSoapClient.class);
    
    /**
     * The host, port, template and suffix keys serve twice: as system-property names for the
     * defaults below, and as message property names that override the instance settings for a
     * single call of process.
     */
    public static final String PROPS_SERVER_HOST            = "mispsoapclient.server.host";
    public static final String PROPS_SERVER_PORT            = "mispsoapclient.server.port";
    public static final String PROPS_XSLT_CREATE_SOAP_TEMPLATE
                                                            = "mispsoapclient.xslt.create.soap.template";
    public static final String PROPS_MESSAGE_TYPE           = "mispsoapclient.message.type";
    public static final String PROPS_SOAP_RESPONSE_SUFFIX   = "mispsoapclient.soap.response.suffix";
    
    /**
     * Defaults are read from system properties once, when the class is initialised; later changes
     * to those properties do not reach these constants.
     */
    public final static String DEFAULT_SERVER_HOST  = 
        SystemProps.get(PROPS_SERVER_HOST, "localhost");
    /**
     * Kept as a string and parsed by the portNumber initialiser for each new instance, so a
     * non-numeric value makes construction throw NumberFormatException.
     */
    public final static String DEFAULT_SERVER_PORT  = 
        SystemProps.get(PROPS_SERVER_PORT, "5050");
    public final static String DEFAULT_XSLT_CREATE_SOAP_TEMPLATE  = 
        SystemProps.get(PROPS_XSLT_CREATE_SOAP_TEMPLATE, "");
    /**
     * Handed to sendRequest as responseEndElement; a message property with the same key overrides
     * it for one call.
     */
    public final static String DEFAULT_SOAP_RESPONSE_SUFFIX   = 
        SystemProps.get(PROPS_SOAP_RESPONSE_SUFFIX, "</SOAP-ENV:Envelope>");

    private String      host                    = DEFAULT_SERVER_HOST;
    private int         portNumber              = Integer.valueOf(DEFAULT_SERVER_PORT);
    private String      xsltCreateSoapTemplate  = DEFAULT_XSLT_CREATE_SOAP_TEMPLATE;
    /**
     * Both the request and the response temporary files are created here; the directory must
     * already exist, since File.createTempFile does not create it.
     */
    private File        workDir                 = new File(SystemProps.get("system.work.path", "./work"));
    private String      soapResponseSuffix      = DEFAULT_SOAP_RESPONSE_SUFFIX;
    /**
     * When true, the payload goes through the XSLT template to build the SOAP request; when false,
     * it is copied byte for byte and the template is ignored.
     */
    private boolean     addSoapHeader           = true;

    /**
     * Returns a new temporary .xml file in workDir that holds the request, and closes the given
     * stream when it succeeds. Any exception, including a failure to create the file or a
     * transform error, becomes a MispSoapException.
     */
    protected File xml2soapRequest(InputStream pin, String xsltTemplate) 
        throws ProcessorException
    {
        try {
            File    workFileOut = File.createTempFile(MispSoapClient.class.getName(), ".xml", workDir);
            BufferedInputStream     bufferIn  = new BufferedInputStream(pin);
            BufferedOutputStream    bufferOut = new BufferedOutputStream(new FileOutputStream(workFileOut));
            
            if (!addSoapHeader) {
            	// Plain copy in 8 KB chunks: read returns -1 at end of stream, and only the first
            	// len bytes of each chunk are valid.
            	byte[]  buf = new byte[8192];
            	int     len;
            	while( (len = bufferIn.read(buf)) != -1) {
            		bufferOut.write(buf, 0, len);
            	}
            }
            else {
            	XslTransformer  xsltCaller = new XslTransformer();
                xsltCaller.setXsltFile(xsltTemplate);
                xsltCaller.process(bufferIn, bufferOut);
            }
            bufferOut.flush();
            bufferOut.close();
            bufferIn.close();
            
            return workFileOut;
        }
        catch(Exception ex) {
            log.debug(ex.getMessage(), ex);
            ProcessorException  pex = new MispSoapException(ex.getMessage());
            pex.fillInStackTrace();
            throw pex;
        }
    }

    /**
     * Settings are copied into locals so that a message's overrides never change the instance
     * fields and do not leak into later messages.
     */
    public void process(Message message)
            throws ProcessorException {
        
        File    fileSoapRequest = null;
        File    fileSoapResponse = null;
        try {
            // parameter check
            String  localXslt = xsltCreateSoapTemplate;
            String  localHost = host;
            int     localPortNumber = portNumber;
            String  localSoapResponseSuffix = soapResponseSuffix;
            
            if (message.getProperties().containsKey(PROPS_XSLT_CREATE_SOAP_TEMPLATE)) {
                localXslt = message.getProperties().getProperty(PROPS_XSLT_CREATE_SOAP_TEMPLATE);
            }
            if (message.getProperties().containsKey(PROPS_SERVER_HOST)) {
                localHost = message.getProperties().getProperty(PROPS_SERVER_HOST);
            }
            if (message.getProperties().containsKey(PROPS_SERVER_PORT)) {
                // A non-numeric port property throws NumberFormatException, which the catch below
                // turns into a MispSoapException.
                localPortNumber = Integer.valueOf(message.getProperties().getProperty(PROPS_SERVER_PORT));
            }
            if (message.getProperties().containsKey(PROPS_SOAP_RESPONSE_SUFFIX)) {
                localSoapResponseSuffix = message.getProperties().getProperty(PROPS_SOAP_RESPONSE_SUFFIX);
            }
            
            // message to SOAP XML
            fileSoapRequest = xml2soapRequest(message.getPayload().getInputStream(), localXslt);
            if (fileSoapRequest == null) {
                ProcessorException  pex = new MispSoapException("MessageType is unknown.");
                pex.fillInStackTrace();
                throw pex;                    
            }
            
            // send SOAP XML to specified host and port
            fileSoapResponse = File.createTempFile(MispSoapClient.class.getName(), ".xml", workDir);
            try (FileInputStream     fin = new FileInputStream(fileSoapRequest);
                 FileOutputStream    fout = new FileOutputStream(fileSoapResponse)) {
                sendRequest(localHost, localPortNumber, fin, fout, localSoapResponseSuffix);
            }
            
            // delete temporary file
            if (!message.isVerboseMode()) {
                fileSoapRequest.delete();
            }
             
            // set result fileSoapResponse to message
            StandardPayload     payload = new StandardPayload();
            payload.attach(fileSoapResponse);
            message.setPayload(payload);
         }
         catch(Exception ex) {
             // The work files of a failed exchange are removed, unless in verbose mode.
             if (!message.isVerboseMode()) {
                 if (fileSoapRequest != null) fileSoapRequest.delete();
                 if (fileSoapResponse != null) fileSoapResponse.delete();
             }
             log.debug(ex.getMessage(), ex);
             ProcessorException  pex = new MispSoapException(ex.getMessage());
             pex.fillInStackTrace();
             throw pex;
         }
    }

    // sends the request file to the server and writes the reply to the response file
    protected static void sendRequest(String host, int portNumber, FileInputStream request, FileOutputStream response, String responseEndElement) throws ProcessorException {
        
        try
        {
            // The host name is resolved here; an unresolvable host makes open throw, and the catch
            // wraps that error.
            SocketAddress   address = new InetSocketAddress(host, portNumber);
            // The channel is closed also when sending or receiving fails.
            try (SocketChannel   serverSc = SocketChannel.open(address)) {
                // In blocking mode, write returns only after the whole buffer has been sent, and
                // read waits for data.
                serverSc.configureBlocking(true);

                // One 1 KB buffer serves both directions; the clear between the loops resets
                // position and limit before the reply is read.
                ByteBuffer  buffer = ByteBuffer.allocate(1024);

                FileChannel reqFc = request.getChannel();
                FileChannel resFc = response.getChannel();

                // Each pass reads a chunk of the request file, flips the buffer to expose exactly
                // the bytes read, writes them and clears the buffer for the next read.
                while(reqFc.read(buffer) != -1)
                {
                    buffer.flip();
                    serverSc.write(buffer);
                    buffer.clear();
                }
                reqFc.close();
                buffer.clear();

                // Reply bytes are copied to the response file until read returns 0 or -1; -1 means
                // the server has closed its side.
                while(serverSc.read(buffer) > 0) {
                    buffer.flip();
                    resFc.write(buffer);
                    buffer.flip();
                }
                resFc.close();
                serverSc.finishConnect();
            }
        }
        catch(Exception ex) {
            log.debug(ex.getMessage(), ex);
            ProcessorException  pex = new MispSoapException(ex.getMessage());
            pex.fillInStackTrace();
            throw pex;
        }
        
        return;
    }
    
    public File getWorkDir() {
        return workDir;
    }

    /**
     * @param workDir The workDir to set.
     */
    public void setWorkDir(File workDir) {
        this.workDir = workDir;
    }
    
    /**
     * @returns host value
     */
    public String getHost() {
        return this.host;
    }
    
    /**
     * @param host
     */
    public void setHost(String host) {
        this.host = host;
    }
    
    /**
     * @returns portNumber value
     */
    public int getPortNumber() {
        return this.portNumber;
    }
    
    /**
     * @param portNumber
     */
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public boolean isAddSoapHeader() {
		return addSoapHeader;
	}

	/**
	 * Takes effect from the next call of process, because xml2soapRequest reads the flag each
	 * time.
	 */
	public void setAddSoapHeader(boolean addSoapHeader) {
		this.addSoapHeader = addSoapHeader;
	}
}
