/*
 * Transcodes a message's payload into a temp file under the work directory, makes that file the
 * message's new payload, then either echoes it to standard output or copies it to a configured
 * output path. Encodings and output path come from SystemProps keys at class load, and a message
 * property with the same key overrides each for one call. Because the payload is replaced, send()
 * then disposes the previous payload unless verbose mode is on.
 */
package tellevia.bus.processor;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メッセージをファイルとして出力するクラス
 *
 */
public class FileWriter implements Processor {
	
	private static Log log = LogFactory.getLog(FileWriter.class);	
	
	/**
	 * ファイル書き込み入力エンコーディングシステムプロパティキー
	 */
	public static final String PROPS_INPUT_ENCODING = "filewriter.input.encoding";
	
	/**
	 * ファイル書き込み出力エンコーディングプロパティキー
	 */
	public static final String PROPS_OUTPUT_ENCODING = "filewriter.output.encoding";
	
	/**
	 * ファイル書き込み出力先システムプロパティキー
	 */
	public static final String PROPS_OUTPUT_PATH = "filewriter.output.path";
	
	/**
	 * 値：ファイル書き込み出力先システムプロパティキーのデフォルト。標準出力に出力する。
	 */
	public static final String VALUE_OUTPUT_PATH_STDOUT = "filewriter.value.output.path.stdout";	
	
	/**
	 * ファイル書き込み出力エンコーディングシステムプロパティキーデフォルト値
	 */
	public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(PROPS_OUTPUT_ENCODING , System.getProperty("system.os.encoding"));
	
	/**
	 * ファイル書き込み入力エンコーディングシステムプロパティキーデフォルト値
	 */
	public static final String DEFAULT_INPUT_ENCODING = SystemProps.get(PROPS_INPUT_ENCODING , System.getProperty("system.os.encoding"));
	
	/**
	 * ファイル書き込み出力先システムプロパティキーデフォルト値
	 */	
	public static final String DEFAULT_OUTPUT_PATH = SystemProps.get(PROPS_OUTPUT_PATH , VALUE_OUTPUT_PATH_STDOUT);
	
	private String inputEncoding = DEFAULT_INPUT_ENCODING;
	
	private String outputEncoding = DEFAULT_OUTPUT_ENCODING;
	
	private String outputPath = DEFAULT_OUTPUT_PATH;
	
	private File workDir = new File(SystemProps.get("system.work.path" , "./work"));
	
	/**
	 * Messageのストリームから、ファイルまたは標準出力に出力する。
	 * 
	 * @param message 入力元のMessage
	 */
	public void process(Message message) throws ProcessorException {
		try {
			
			String inputEncoding = this.inputEncoding;
			String outputEncoding = this.outputEncoding;
			String outputPath = this.outputPath;
			
			if(message.getProperties().containsKey(PROPS_INPUT_ENCODING)) {
				inputEncoding = message.getProperties().getProperty(PROPS_INPUT_ENCODING);
			}
			if(message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)) {
				outputEncoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);				
			}
			if(message.getProperties().containsKey(PROPS_OUTPUT_PATH)) {
				outputPath = message.getProperties().getProperty(PROPS_OUTPUT_PATH);				
			}	
			
			// Prefixed with this class name; fails if workDir does not exist, and that failure is
			// rethrown as a ProcessorException.
			File file = File.createTempFile(FileWriter.class.getName() , ".tmp" , workDir);
				
			char[] buf = new char[8192];
			int len = 0;
			// Both streams are closed, and the temp file deleted, also when copying fails.
			try (InputStreamReader in = new InputStreamReader(message.getPayload().getInputStream() , inputEncoding);
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file) , outputEncoding)) {
				// Characters decoded with inputEncoding are written with outputEncoding, so the
				// temp file holds the text in the output encoding.
				while((len = in.read(buf)) != -1) {
					out.write(buf , 0 , len);
				}
			} catch(Exception e) {
				file.delete();
				throw e;
			}
			
			StandardPayload payload = new StandardPayload();
			payload.attach(file);
			
			// From here the temp file belongs to the message; disposing this payload later deletes
			// it, not the output file.
			message.setPayload(payload);
			
			if(outputPath.equals(VALUE_OUTPUT_PATH_STDOUT)) {
				InputStream filein = payload.getInputStream();
				// The temp file was written in outputEncoding, so it is read back with the same
				// encoding before printing.
				InputStreamReader reader = new InputStreamReader(filein , outputEncoding);
				OutputStreamWriter writer = new OutputStreamWriter(System.out , outputEncoding);
				char[] c = new char[1024];
				while((len = reader.read(c)) != -1) {
					writer.write(c , 0 , len);
				} 
				writer.flush();
				// System.outは決して閉じない
				reader.close();
				filein.close();
				
			} else {
				File resultFile = new File(outputPath);
				// Any existing file at the path is removed first so createNewFile can succeed; if
				// it still exists, createNewFile returns false and the call fails.
				resultFile.delete();
				if(resultFile.createNewFile()) {
					// Copies bytes unchanged, so the output file also holds the text in the output
					// encoding.
					payload.save(resultFile);
				} else {
					ProcessorException ex = new ProcessorException("An output file was not created.");
					ex.fillInStackTrace();
					throw ex;
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
			log.debug(e.getMessage() , e);
			// Only the message text of the cause is carried into the ProcessorException.
			ProcessorException ex = new ProcessorException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}
}
