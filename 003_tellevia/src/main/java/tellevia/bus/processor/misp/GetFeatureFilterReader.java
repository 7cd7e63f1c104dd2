package tellevia.bus.processor.misp;

import application.startup.SystemProps;

import tellevia.bus.message.Message;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.Processor;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  フィルター種別がXMLの場合、メッセージのペイロードを作業ファイルに複写して、
 *  そのファイルを新しいペイロードとして設定する。<br>
 *  <br>
 *  When the filter type is XML, this class copies the message payload
 *  to a work file and sets that file as the new payload.<br>
 **/
public class GetFeatureFilterReader implements Processor {

	// ロガー / Logger
	private static Log log = LogFactory.getLog(GetFeatureFilterReader.class);

	// プロパティコメント:フィルター種別判定条件文字列
	public static final String PROPS_FILTER_TYPE = "mispsoapclient.filter.type";
	// フィルター種別判定条件文字列:XML
	public static final String FILTERTYPE_XML ="mispsoapclient.filter.xml";
	//フィルター種別判定条件:S式
	public static final String FILTERTYPE_S_EXPRESSION ="mispsoapclient.filter.s.expression";

	//作業ディレクトリ
	private File workDir = new File(SystemProps.get("system.work.path", "./work"));





	//メソッド

	public void process(Message message) throws ProcessorException {
		File work = null;
		try {
			Properties props = message.getProperties();
			// Only the XML filter type is handled; for any other type, including the S-expression
			// type, or no type at all, the message passes on unchanged.
			if(props.containsKey(PROPS_FILTER_TYPE) && props.getProperty(PROPS_FILTER_TYPE).equals(FILTERTYPE_XML)) {
				work = File.createTempFile(GetFeatureFilterReader.class.getName(), ".xml",workDir);

				// Both streams are closed before attaching so the work file holds the complete
				// payload, and also when the copy fails.
				try (InputStream in = new BufferedInputStream(message.getPayload().getInputStream());
					OutputStream osm = new BufferedOutputStream(new FileOutputStream(work))) {
					// Copy in 8 KB chunks; only lm bytes are written because the last read may fill
					// the buffer only partly.
					byte[] bufm = new byte[1024 * 8];
					int lm = 0;
					while((lm = in.read(bufm)) != -1) {
						osm.write(bufm, 0, lm);
					}
				}

				//結果ペイロードを再設定
				StandardPayload payload = new StandardPayload();
				payload.attach(work);

				message.setPayload(payload);
			}
		} catch(Exception e) {
			// Any failure, such as a missing work directory, is rethrown as MispSoapException
			// carrying only the message.
			if(work != null) work.delete();
			log.debug(e.getMessage(), e);
			ProcessorException pe = new MispSoapException(e.getMessage());
			pe.fillInStackTrace();
			throw pe;
		}
	}

	public File getWorkDir() {
		return this.workDir;
	}

	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}
}
