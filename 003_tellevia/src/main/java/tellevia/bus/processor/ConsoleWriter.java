/*
 * Prints a message's payload to standard output as text, decoding it with an input encoding and
 * writing it with an output encoding. Each default is resolved once at class load from its
 * SystemProps key, or from the system property "system.os.encoding" when the key is unset. A
 * message property with the same key overrides it for that message only, and the payload is left
 * unchanged.
 */
package tellevia.bus.processor;

import application.startup.SystemProps;

import tellevia.bus.message.Message;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メッセージを標準出力に出力するクラス
 */
public class ConsoleWriter implements Processor {

	private static Log log = LogFactory.getLog(ConsoleWriter.class);
	
	/**
	 * 標準出力ライタ入力エンコーディングシステムプロパティキー
	 */
	public static final String PROPS_INPUT_ENCODING = "consolewriter.input.encoding";

	/**
	 * 標準出力ライタ出力エンコーディングシステムプロパティキー
	 */
	public static final String PROPS_OUTPUT_ENCODING = "consolewriter.output.encoding";	

	/**
	 * 標準出力ライタ入力エンコーディングデフォルト値
	 */	
	public static final String DEFAULT_INPUT_ENCODING = SystemProps.get(PROPS_INPUT_ENCODING , System.getProperty("system.os.encoding"));

	/**
	 * 標準出力ライタ出力エンコーディングデフォルト値
	 */
	public static final String DEFAULT_OUTPUT_ENCODING = SystemProps.get(PROPS_OUTPUT_ENCODING , System.getProperty("system.os.encoding"));
	
	/**
	 * Shared defaults; process() copies them into locals, so per-message overrides never change
	 * these fields.
	 */
	private String intputEncoding = DEFAULT_INPUT_ENCODING;
	
	private String outputEncoding = DEFAULT_OUTPUT_ENCODING;	
	
	/**
	 * メッセージを標準出力に描き出す。
	 * 
	 * @param message 出力するメッセージ
	 * @throws ProcessorException 処理に失敗した場合
	 */
	public void process(Message message) throws ProcessorException {
		try {
			
			String intputEncoding = this.intputEncoding;
			String outputEncoding = this.outputEncoding;
			// Presence of the key is what counts, so an override applies whenever the message
			// defines it.
			if(message.getProperties().containsKey(PROPS_INPUT_ENCODING)) {
				intputEncoding = message.getProperties().getProperty(PROPS_INPUT_ENCODING);
			}
			if(message.getProperties().containsKey(PROPS_OUTPUT_ENCODING)) {
				outputEncoding = message.getProperties().getProperty(PROPS_OUTPUT_ENCODING);				
			}
			
			InputStreamReader in = new InputStreamReader(message.getPayload().getInputStream() , intputEncoding);
			OutputStreamWriter out = new OutputStreamWriter(System.out , outputEncoding);
			char[] buf = new char[1024];
			int len = 0;
			while((len = in.read(buf)) != -1) {
				out.write(buf , 0 , len);
			} 			
			// Flushing is required because the writer buffers characters and is never closed.
			out.flush();
			// System.outを閉じないため、outはクローズしない。
			in.close();
		} catch(Exception e) {
			log.debug(e.getMessage() , e);
			ProcessorException ex = new ProcessorException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}	
	}
}
