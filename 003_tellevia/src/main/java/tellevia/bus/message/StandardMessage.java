/*
 * Holds a message's payload, the processors that handle it and its settings, and runs those
 * processors in list order. send() hands this message to each processor in turn; a processor may
 * replace the payload through setPayload, and the payload it replaced is then disposed unless
 * verbose mode is on. Two helpers read a whole stream or file into a byte array.
 */
package tellevia.bus.message;

import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * 標準的なMessage実装
 * 後続プロセッサリスト、配下のデータ（Payload）、設定プロパティを保持する。 
 */
public class StandardMessage implements Message {
	
	private Payload messageData;	// メッセージボディ
	
	/**
	 * Raw list that send() expects to hold only Processor instances; the setter stores the given
	 * list itself, and null makes send() do nothing.
	 */
	private List processorList = new ArrayList();
	
	private Properties properties = new Properties();

	/**
	 * プロセッサのリストを返す。
	 * 
	 * @return プロセッサリスト
	 */
	public List getProcessorList() {
		return processorList;
	}

	/**
	 * プロセッサリストをセットする
	 * 
	 * @param processorList セットするリスト
	 */
	public void setProcessorList(List processorList) {
		this.processorList = processorList;
	}

	/**
	 * Payloadを返す。
	 * 
	 * @return Payload
	 */
	public Payload getPayload() {
		return this.messageData;
	}

	/**
	 * Payloadをセットする。
	 * 
	 * @param data セットするPayload
	 */
	public void setPayload(Payload data) {
		this.messageData = data;
	}
	
	/**
	 * ストリームからバイト配列を返す。
	 * 
	 * @param in 取り出す入力ストリーム
	 * @return byte配列
	 * 
	 * @throws MessageException 取り出しに失敗した場合
	 */
	public byte[] getValueFromStream(InputStream in) throws MessageException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len = 0;
			// Reads in 8 KB chunks until end of stream; the stream is left open for the caller to
			// close.
			while((len = in.read(buf)) != -1) {
				out.write(buf , 0 , len);
			}
			out.flush();
			return out.toByteArray();
		} catch(Exception e) {
			// Any failure is rethrown as a StandardMessageException built from the original
			// message text.
			MessageException ex  = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}
	
	/**
	 * ファイルからバイト配列を返す。
	 * 
	 * @param file 対象ファイル
	 * @return byte配列
	 * 
	 * @throws MessageException 取り出しに失敗した場合
	 */
	public byte[] getValueFromFile(File file) throws MessageException {
		try {
			ByteBuffer buffer;
			try (FileInputStream fileIn = new FileInputStream(file)) {
				FileChannel fc = fileIn.getChannel();
				// The buffer is sized to the file length when the channel is opened, and its
				// backing array is what is returned.
				buffer = ByteBuffer.allocate((int)fc.size());
				fc.read(buffer);
			}
			buffer.flip();
			return buffer.array();
		} catch(Exception e) {
			MessageException ex  = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}
	
	/**
	 * メッセージの送信実行（プロセッサの実行）
	 * 
	 * @throws ProcessorException プロセッサの実行に失敗した場合
	 */
	public void send() throws ProcessorException {
		if(processorList == null) return;
		
		Iterator itStep = processorList.iterator();
		while(itStep.hasNext()) {
			Processor step = (Processor)itStep.next();
			// Captured before process() so that a payload swapped in by the processor can be
			// detected: if the step sets a new payload object, this one no longer equals
			// getPayload() and is disposed, which for a StandardPayload deletes its file.
			Payload payload = getPayload();
			step.process(this);
			if(!isVerboseMode() && payload != null && payload.equals(getPayload()) == false) {
				payload.dispose();
			}
		}
	}
	
	/**
	 * プロパティリストを返す。
	 * 
	 * @return プロパティ
	 */
	public Properties getProperties() {  
		return this.properties;
	}

	/**
	 * プロパティリストをセットする。
	 * 
	 * @param properties プロパティ
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	/**
	 * When true, send() never disposes replaced payloads, so their resources are kept.
	 */
	private boolean verboseMode = false;
	
	/**
	 * デバッグモードを返す。
	 * 
	 * @return モード
	 */
	public boolean isVerboseMode() {
		return verboseMode;
	}

	/**
	 * デバッグモードをセットする。
	 * 
	 * @param verboseMode モード
	 */
	public void setVerboseMode(boolean verboseMode) {
		this.verboseMode = verboseMode;
	}

}
