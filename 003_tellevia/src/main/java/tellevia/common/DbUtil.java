/*
 * Opens a JDBC connection with auto-commit turned off, and closes one. Failures are logged or
 * ignored instead of being thrown.
 */
package tellevia.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DbUtil {
	private static Logger log = LogManager.getLogger(DbUtil.class.getName());
	
	/**
	 * DB接続（JDBCドライバロード含む）
	 * 
	 * @param strJdbcDriver String
	 * @param strDbUrl String
	 * @param strDbUser String
	 * @param strDbPass String
	 * @return Connection
	 */
	public static Connection connectDb(String strJdbcDriver, String strDbUrl,
			String strDbUser, String strDbPass) {

		Connection conDb = null;

		// JDBCドライバのロード
		try {
			// A driver that cannot be loaded is only logged. The connection attempt below still
			// runs.
			Class.forName(strJdbcDriver);
		} catch (java.lang.ClassNotFoundException ex) {
			log.error("Can't find JDBC driver:" + strJdbcDriver);
		}

		// DBへの接続
		try {
			conDb = DriverManager.getConnection(strDbUrl, strDbUser, strDbPass);

			// オートコミットモードの無効化
			conDb.setAutoCommit(false);

		} catch (SQLException ex) {
			log.error("Can't connect db:" + strDbUrl);
			log.error("EXCEPTION:" + ex.getMessage());
		}

		// Returns null when the connection fails, so every caller must check for null before use.
		return conDb;
	}

	/**
	 * DB切断
	 * 
	 * @param conDb Connection
	 */
	public static void disconnectDb(Connection conDb) {
		try {
			if (conDb != null) {
				// A null connection is accepted, and errors on close are swallowed.
				conDb.close();
			}
		} catch (SQLException ex) {
			// 切断のエラーは無視する
		}
	}
}
