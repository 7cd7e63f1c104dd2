/*
 * Copies bytes from a buffer or from standard input into new temporary files in a work directory.
 * It also splits a feature name into a namespace and a type name, and builds a GetFeature request
 * XML. getFeatureName supplies the FeatureName that createGetFeatureRequestXml reads.
 * createGetFeatureRequestXml then writes its XML through loadFileFromBuffer. The temporary files
 * created here are never deleted here, so each caller owns their removal.
 */
package tellevia.common;

import tellevia.bus.message.MessageException;
import tellevia.bus.processor.ProcessorException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CommonUtil - WEB-APIコマンドのロジックなど各クラスで共通となるメソッド
 */
public class CommonUtil {

	/**
	 * バイト配列をワークディレクトリ上の一時ファイルへ書き出す
	 * 
	 * @param  buffer		<書き出すデータ>
	 * @param  workDir	 	<ワークディレクトリ>
	 * @return 			作成した一時ファイル
	 * @exception IOException 	<InputStream/OutputStream>操作不正時
	 */
	public static File loadFileFromBuffer(byte[] buffer, File workDir)
		throws IOException {

		// The temporary file exists, empty, before any byte is copied. Its name prefix is the
		// class name and its suffix is ".in".
		File inFile = File.createTempFile(CommonUtil.class.getName(), ".in", workDir);

		// InputStream/OutputStreamの構築
		OutputStream os = new BufferedOutputStream(new FileOutputStream(inFile));
		InputStream is = new ByteArrayInputStream(buffer);

		// バイト配列からファイル(工作ファイル)に書き出す
		byte data[] = new byte[8192];
		int size = 0;
		// Copies in 8192-byte chunks until read returns -1. For example, a 20000-byte buffer is
		// written as 8192, 8192 and then 3616 bytes.
		while ((size = is.read(data)) != -1) {
			os.write(data, 0, size);
		}
		os.flush();
		// flush pushes the bytes still held in the buffered stream out before the file is closed.
		os.close();

		return inFile;
	}
	
	
	/**
	 * 標準入力(InputStream)をファイルへ読み込む
	 * 
	 * @param  workDir	 	<ワークディレクトリ>
	 * @return 			作成した一時ファイル
	 * @exception IOException 	<InputStream/OutputStream>操作不正時
	 */
	public static File loadFileFromStdin(File workDir)
		throws IOException {

		File inFile = File.createTempFile(CommonUtil.class.getName(), ".in", workDir);

		// InputStream/OutputStreamの構築
		OutputStream os = new BufferedOutputStream(new FileOutputStream(inFile));
		
		// Reading stops only at end of stream, so this blocks until standard input is closed.
		// System.in itself is left open.
		InputStream is = System.in;

		// InputStream(標準入力)からファイル(工作ファイル)に読み込む
		byte data[] = new byte[8192];
		int size = 0;
		while ((size = is.read(data)) != -1) {
			os.write(data, 0, size);
		}
		os.flush();
		os.close();

		return inFile;
	}
	
	
	/**
	 * Feature名情報
	 */
	static public class FeatureName {
		private String targetNS = null;
		private String typeName = null;
		public String getTargetNS() {
			return targetNS;
		}
		public void setTargetNS(String targetNS) {
			this.targetNS = targetNS;
		}
		public String getTypeName() {
			return typeName;
		}
		public void setTypeName(String typeName) {
			this.typeName = typeName;
		}		
	}
	
	/**
	 * Feature名情報の取得
	 */
	public static FeatureName getFeatureName(String name, String targetNS) {
		FeatureName fname = new FeatureName();
		
		// A null or empty name gives null. So does a plain name when no namespace parameter is
		// given.
		if (name == null || name.length() <= 0) {
			return null;
		}
		
		// 名前空間+Feature名の場合
		Pattern p = Pattern.compile("^\\{(.+)\\}(.+)$");
		Matcher m = p.matcher(name);
		if (m.find()) {
			fname.targetNS = m.group(1);
			fname.typeName = m.group(2);
			return fname;
		}
		
		// 名前空間パラメータ指定の場合
		if (targetNS != null && targetNS.length() > 0) {
			fname.targetNS = targetNS;
			fname.typeName = name;
			return fname;
		}
		
		return null;
	}
	
	
	/**
	 * get_featureリクエストXMLファイルの作成
	 */
	public static File createGetFeatureRequestXml(File workDir, FeatureName fname, String currTransactionID, boolean blCount)
		throws 	MessageException,
				ProcessorException,
				UnsupportedEncodingException,
				IOException 
	{
		File file;
		
		// The same charset names both the encoding in the XML declaration and the byte encoding at
		// the end, so the declared encoding matches the bytes.
		String internalCharset = System.getProperty("system.internal.encoding");
			
		// リクエストXMLの作成
		// XML宣言で指定したエンコーディングと同じ文字コードでバイト列化する。
		String msg = 
			new StringBuffer()
			.append("<?xml version='1.0' encoding='").append(internalCharset).append("'?>")
			.append("<")
				.append("misp").append(":GetFeature ")
				.append("xmlns").append(":").append("misp").append("='").append("http://www.infosharp.org/misp").append("' ")
				.append("xmlns").append("='").append(fname.getTargetNS()).append("'>")
				.append("<").append("misp").append(":Query typeName='").append(fname.getTypeName()).append("' mode='").append((blCount ? "count" :"features")).append("'>")
					.append("<").append("misp").append(":Filter>")
			.toString();

		// トランザクションID指定時は、それより新しいものに限定する
		if (currTransactionID != null) {
			// With a transaction ID, the filter becomes an And of "@_transaction_id_ greater than
			// the ID" and True. Without one, it is True alone.
			msg = msg
				+ "<misp:And><misp:PropertyIsGreaterThan>"
				+ "<misp:PropertyName>@_transaction_id_</misp:PropertyName>"
				+ "<misp:Literal>" + currTransactionID + "</"+"misp"+":Literal>"
				+ "</misp:PropertyIsGreaterThan>"
				+ "<misp:True/>"
				+ "</misp:And>";
		} else {
			msg = msg
				+ "<misp:True/>";
		}
		msg = msg
			+ "</misp:Filter>"
			+ "</misp:Query>"
			+ "</misp:GetFeature>";
		
		// The finished string is encoded and copied into a new ".in" temporary file, and that File
		// is returned.
		file = CommonUtil.loadFileFromBuffer(msg.getBytes(internalCharset), workDir);
		
		return file;
	}
}
