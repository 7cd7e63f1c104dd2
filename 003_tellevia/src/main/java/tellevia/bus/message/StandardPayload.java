/*
 * Keeps a message body as one attached file and gives read and write streams over it. load()
 * copies a given file into a new temp file under the work directory and attaches the copy. save()
 * copies the attached file out, raw or re-encoded, and leaves it attached. dispose() deletes
 * whatever file is attached, so detach() must come first to keep a file alive.
 */
package tellevia.bus.message;

import application.startup.SystemProps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 標準的なメッセージボディー実装
 */
public class StandardPayload implements FileBasedPayload {

	private static Log log = LogFactory.getLog(StandardPayload.class);
	
	/**
	 * Read for each instance from the "system.work.path" setting, falling back to ./work relative
	 * to the working directory; load() creates its temp files here.
	 */
	protected File workDir = new File(SystemProps.get("system.work.path" , "./work"));
	
	/**
	 * The attached file; null until attach() or load(), and null again after detach().
	 */
	protected File sourceFile;
	
	/**
	 * ファイルを添付する。
	 * 
	 * @param file 添付するファイル
	 */
	public void attach(File file) {
		this.sourceFile = file;
	}

	/**
	 * 添付したファイルを取り外す。
	 * @return 添付していたファイル
	 */
	public File detach() {
		File file = this.sourceFile;
		// Clearing the field means a later dispose() no longer deletes the returned file.
		this.sourceFile = null;
		return file;
	}
	
	/**
	 * このメッセージに添付されたリソースを破棄する。
	 * 
	 * @see tellevia.bus.message.Payload#dispose()
	 */
	public void dispose() {
		if(sourceFile != null && sourceFile.exists()) {
			// If the file cannot be deleted now, deletion is scheduled for JVM exit; the field is
			// not cleared, so a second call tries again.
			if(!sourceFile.delete()) {
				sourceFile.deleteOnExit();
			}
		}
	}
	
	/**
	 * メッセージ本体の書き込みストリームを取得する。
	 * 
	 * @return メッセージ本体の書き込みストリーム
	 * @throws MessageException
	 */
	public FileOutputStream getFileOutputStream()  throws MessageException {
		// Without an attached file there is nothing to open, so this fails before touching the
		// file system.
		if(sourceFile == null) {
			MessageException e = new StandardMessageException("Message body is null.");
			e.fillInStackTrace();
			throw e;
		}
		try {
			// Opening truncates the attached file; the caller owns the stream and must close it.
			FileOutputStream fileout = new FileOutputStream(sourceFile);
			return fileout;
		} catch(Exception e) {
			log.debug(e.getMessage() , e);
			MessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;	
		}
	}
	
	/**
	 * メッセージ本体の書き込みストリームを取得する。
	 * 
	 * @return メッセージ本体の書き込みストリーム
	 */
	public OutputStream getOutputStream()  throws MessageException {
		return getFileOutputStream();
	}
	
	/**
	 * メッセージ本体の読み込みストリームを取得する。
	 * 
	 * @return メッセージ本体の読み込みストリーム
	 */
	public FileInputStream getFileInputStream() throws MessageException {
		if(sourceFile == null) {
			MessageException e = new StandardMessageException("Message body is null.");
			e.fillInStackTrace();
			throw e;			
		}
		try {
			// Each call opens a new stream at the start of the file, which the caller owns and
			// must close.
			FileInputStream fileIn = new FileInputStream(sourceFile);
			return fileIn;
		} catch(Exception e) {
			log.debug(e.getMessage() , e);
			MessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}	
	
	/**
	 * メッセージ本体の読み込みストリームを取得する。
	 * 
	 * @return メッセージ本体の読み込みストリーム
	 */
	public InputStream getInputStream() throws MessageException {
		return getFileInputStream();
	}

	/**
	 * ワークディレクトリを取得する。
	 * @return ワークディレクトリ
	 * 
	 * @see tellevia.bus.message.FileBasedPayload#getWorkDir()
	 */
	public File getWorkDir() {
		return this.workDir;
	}

	/**
	 * ワークディレクトリをセットする。
	 * @param workDir セットするワークディレクトリ
	 * 
	 * @see tellevia.bus.message.FileBasedPayload#setWorkDir(java.io.File)
	 */
	public void setWorkDir(File workDir) {
		this.workDir = workDir;
	}

	/**
	 * ファイルを読み込み、ペイロードにコピーする。
	 * 
	 * @param file コピーするファイル
	 * 
	 * @see tellevia.bus.message.FileBasedPayload#load(java.io.File)
	 */
	public void load(File file) throws MessageException {
		File workFile = null;
		try {
			// Copies into a new temp file in workDir, so dispose() deletes the copy and never the
			// given file. A missing workDir makes this throw, which is wrapped below. The streams
			// are closed, and the copy deleted, also when the copy fails.
			workFile = File.createTempFile(StandardPayload.class.getName(), ".tmp", workDir);
			try (InputStream in = new BufferedInputStream(new FileInputStream(file));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(workFile))) {
				byte[] buf = new byte[8192];
				int len = 0;
				while((len = in.read(buf)) != -1) {
					out.write(buf , 0 , len);
				}
			}
			// Attached only after the copy has finished, so a failed load leaves the previous
			// attachment in place.
			attach(workFile);
		} catch(Exception e) {
			if(workFile != null) workFile.delete();
			log.debug(e.getMessage() , e);
			MessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * ペイロードのファイルをロードし、指定されたファイルへコピーする。
	 * ただし、保持しているリソースは移動しない。
	 * 
	 * @param file 出力ファイル
	 * 
	 * @see tellevia.bus.message.FileBasedPayload#save(java.io.File)
	 */
	public void save(File file) throws MessageException {
		try {
			// With no attached file the FileInputStream constructor throws NullPointerException,
			// which the catch below rewraps like any other failure. The target is created or
			// overwritten, and the attached file stays attached.
			InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			byte[] buf = new byte[8192];
			int len = 0;
			while((len = in.read(buf)) != -1) {
				out.write(buf , 0 , len);
			} 
			in.close();
			out.flush();
			out.close();
		} catch(Exception e) {
			log.debug(e.getMessage() , e);
			MessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

	/**
	 * ペイロードのファイルをロードし、指定されたエンコーディングで指定されたファイルへコピーする。
	 * ただし、保持しているリソースは移動しない。
	 * 
	 * @param file 保存するファイル
	 * @param inputEncoding 入力エンコーディング
	 * @param outputEncoding 出力エンコーディング
	 * 
	 * @see tellevia.bus.message.FileBasedPayload#save(java.io.File, java.lang.String, java.lang.String)
	 */
	public void save(File file, String inputEncoding, String outputEncoding) throws MessageException {
		try {
			// Decodes the attached file with inputEncoding and re-encodes each char with
			// outputEncoding; an unknown charset name fails here and is rewrapped as a
			// MessageException.
			InputStreamReader in = new InputStreamReader(new FileInputStream(sourceFile), inputEncoding);
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), outputEncoding);
			char[] buf = new char[8192];
			int len = 0;
			while((len = in.read(buf)) != -1) {
				out.write(buf , 0 , len);
			} 
			in.close();
			out.flush();
			out.close();
		} catch(Exception e) {
			log.debug(e.getMessage() , e);
			MessageException ex = new StandardMessageException(e.getMessage());
			ex.fillInStackTrace();
			throw ex;
		}
	}

}
