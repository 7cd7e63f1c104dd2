/*
 * Command-line maintenance tool that lists, describes, counts, clears or deletes feature types
 * registered in a MySQL database. execute parses the options, checks the action against a fixed
 * set, builds a feature name from the positional arguments for single-target actions, opens a
 * connection and hands off to maintainFeatureType. maintainFeatureType dispatches the action and
 * then issues one commit on success or one rollback on failure. findSchema joins the element,
 * type, schema and alias tables into a SchemaInfo that names the main data table and its
 * '$'-suffixed sub tables, which the clear, count and delete steps then act on. System properties
 * choose how deletion treats metadata rows and data tables.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.common.CommonUtil;
import tellevia.common.DbUtil;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FeatureTypeのメンテナンスツール
 */
public class MaintainFeatureType extends StandardApplication {

    /**
     * Only used to report a malformed feature name in execute; all other problems are printed to
     * standard output or as stack traces.
     */
    private static Log log = LogFactory.getLog(MaintainFeatureType.class);

    /**
     * Keys of system properties read at run time; the five connection defaults can each be
     * overridden by the matching command-line option in connectionDb.
     */
    private static final String PROPS_DEL_SCHEMA_MODE = "maintain.schema.deletemode";
    private static final String PROPS_DEL_DATA_MODE = "maintain.data.deletemode";
    private static final String PROPS_DFT_HOST = "maintain.default.host";
    private static final String PROPS_DFT_PORT = "maintain.default.port";
    private static final String PROPS_DFT_USER = "maintain.default.user";
    private static final String PROPS_DFT_PASS = "maintain.default.pass";
    private static final String PROPS_DFT_DB = "maintain.default.db";

    /**
     * Schema mode DELETE removes metadata rows, and any other value, including the default
     * DEL_FLG, sets deleted=1; data mode DELETE empties the data tables, DROP drops them, and any
     * other value, including the default NONE, leaves them alone.
     */
    private static final String DEL_SCHEMA_MODE_FLG = "DEL_FLG";
    private static final String DEL_SCHEMA_MODE_DEL = "DELETE";
    private static final String DEL_DATA_MODE_NONE = "NONE";
    private static final String DEL_DATA_MODE_DEL = "DELETE";
    private static final String DEL_DATA_MODE_DROP = "DROP";

    /**
     * Metadata table names; every query against them filters on deleted=0, so logically deleted
     * rows are invisible to this tool.
     */
    private String TBL_ELEMENT = "__element__";
    private String TBL_SCHEMA = "__schema__";
    private String TBL_TYPE = "__type__";
    private String TBL_ALIAS = "__universal_name_alias__";

    /**
     * Maps the boolean result of execute to a process exit code: 0 on success, 1 otherwise.
     */
    protected int onStart(String[] parameters) {
        boolean rc = execute(parameters);
        return rc ? 0 : 1;
    }

    /**
     * Returns true only when maintainFeatureType returns true; help output, an invalid action, a
     * bad feature name, a null connection or any exception (printed, not rethrown) all yield
     * false, and the connection is closed in finally even if maintenance throws.
     */
    public boolean execute(String[] parameters) {

        boolean rc = false;

        try {
            // カマンド引数の解析
            CommandLineHandler optHandler = (CommandLineHandler) SystemContext.getBean("commandLineHelper");
            CommandLine cmd = optHandler.getCommandLineObject(parameters);
            // A null parse result prints help and returns false.
            if (cmd == null) {
                // ヘルプ情報の出力
                optHandler.printHelp();
                return rc;
            }
            // アクション名
            String action = "";
            if (cmd.hasOption("action")) {
                action = cmd.getOptionValue("action");
            }
            // アクション名の妥当性チェック
            if (!isValidAction(action)) {
                System.out.println(new StringBuffer("不正のアクション：").append(action).toString());
                //ヘルプ情報の出力
                optHandler.printHelp();
                return rc;
            }
            CommonUtil.FeatureName featureName = null;
            // Only the four single-target actions need a feature name; deleteall and listall leave
            // featureName null. The first positional argument is the type name and the second the
            // target namespace, and either may be missing and passed as null for
            // CommonUtil.getFeatureName to accept or reject.
            if (isSingleAction(action)) {
                // feature名の生成
                String name = null;
                if (cmd.getArgs().length > 0) {
                    name = cmd.getArgs()[0];
                }
                String targetNS = null;
                if (cmd.getArgs().length > 1) {
                    targetNS = cmd.getArgs()[1];
                }
                featureName = CommonUtil.getFeatureName(name, targetNS);
                if (featureName == null) {
                    log.error("feature名形式不正");
                    return rc;
                }
            }
            // DB接続の生成
            Connection connDb = connectionDb(optHandler, cmd);
            // With a null connection rc stays false and nothing is run.
            if (connDb != null) {
                try {
                    rc = maintainFeatureType(connDb, action, featureName);
                } finally {
                    connDb.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Must stay consistent with isValidAction and the dispatch in maintainFeatureType: an action
     * valid there but neither listed here nor handled as deleteall/listall would reach
     * featureName.getTypeName() with a null featureName.
     */
    private boolean isSingleAction(String action) {
        if (action.equals("delete") || action.equals("cleardata") || action.equals("countdata") || action.equals("describe")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The six accepted actions; anything else prints an error and help.
     */
    private boolean isValidAction(String action) {
        if (action.equals("delete") || action.equals("deleteall") || action.equals("cleardata")
                || action.equals("countdata") || action.equals("listall") || action.equals("describe")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * deleteall and listall iterate all elements; the other actions first resolve the feature
     * through findSchema. SQLExceptions become false, and the result decides between commit and
     * rollback below.
     */
    private boolean maintainFeatureType(Connection connDb, String action, CommonUtil.FeatureName featureName) {
        boolean rc = true;
        try {
            if (action.equals("deleteall") || action.equals("listall")) {
                rc = maintainAllFeatureType(connDb, action);
            } else {
                SchemaInfo info = findSchema(connDb, featureName.getTypeName(), featureName.getTargetNS());
                // findSchema returns null both when nothing matches and when its queries fail, so
                // either case is reported as not found.
                if (info != null) {
                    if (action.equals("delete"))             // スキムのデリート
                    {
                        rc = deleteFeatureType(connDb, info);
                    } else if (action.equals("cleardata")) {
                        rc = clearFeatureType(connDb, info, false);
                    } else if (action.equals("countdata")) {
                        rc = countFeatureType(connDb, info);
                    } else if (action.equals("describe")) {
                        rc = describeFeatureType(connDb, info);
                    } else {
                        System.out.println(new StringBuffer("不正のアクション：").append(action).toString());
                        rc = false;
                    }
                } else {
                    System.out.println(new StringBuffer("{").append(featureName.getTargetNS()).append("}")
                            .append(featureName.getTypeName()).append("が見つかりません")
                            .toString());
                    rc = false;
                }
            }
        } catch (SQLException e) {
            rc = false;
            e.printStackTrace();
        }
        // One commit or rollback covers every statement the action issued, so when the connection
        // is not in auto-commit mode a deleteall that stops on a failure also undoes the earlier
        // deletes; a failing commit or rollback turns the result into false.
        try {
            if (rc) {
                connDb.commit();
            } else {
                connDb.rollback();
            }
        } catch (SQLException e) {
            // cannot handler some expection
            rc = false;
        }

        return rc;
    }

    /**
     * Walks every live element row; names are stored as BLOBs and decoded with the platform
     * default charset. Elements that findSchema cannot resolve, for example because no live alias
     * row exists, are skipped without a message.
     */
    private boolean maintainAllFeatureType(Connection connDb, String action) throws SQLException {
        boolean rc = true;
        // 登録済みfeatureを抽出する
        String sql = new StringBuffer("SELECT element_name, element_namespace FROM ").append(TBL_ELEMENT)
                .append(" WHERE deleted=0 ").toString();
        PreparedStatement pstmt = connDb.prepareStatement(sql);

        ResultSet rst = pstmt.executeQuery();
        int cnt = 0;
        while (rst.next()) {
            // Counting happens before resolution, so listall numbering can have gaps: three rows
            // with the second unresolved print 1: and 3:.
            cnt++;
            Blob blob = rst.getBlob("element_name");
            // Blob.getBytes positions are 1-based, so this reads the whole value.
            String element_name = new String(blob.getBytes(1, (int) blob.length()));
            blob = rst.getBlob("element_namespace");
            String element_namespace = new String(blob.getBytes(1, (int) blob.length()));
            // schema定義を取得
            SchemaInfo info = findSchema(connDb, element_name, element_namespace);
            if (info == null) {
                continue;
            }
            if (action.equals("deleteall")) {
                // The first failed delete ends the loop, leaving later elements untouched, and
                // suppresses the final success message.
                if (!deleteFeatureType(connDb, info)) {
                    rc = false;
                    break;
                }
            } else if (action.equals("listall")) {
                System.out.println(new StringBuffer().append(cnt).append(":{")
                        .append(element_namespace).append("}").append(element_name).toString());
            }
        }
        pstmt.close();
        if (rc && action.equals("deleteall")) {
            System.out.println("全FeatureTypeを削除しました");
        }

        return rc;
    }

    /**
     * Prints the stored schema definition already loaded by findSchema; the connection is not
     * used.
     */
    private boolean describeFeatureType(Connection connDb, SchemaInfo info) throws SQLException {
        System.out.println(new StringBuffer("{").append(info.elementNamespace).append("}")
                .append(info.elementName).append("のスキーマは").toString());
        System.out.println(info.schemaDef);

        return true;
    }

    /**
     * Counts rows of the main data table only, not the sub tables; with no result row the count
     * prints as 0.
     */
    private boolean countFeatureType(Connection connDb, SchemaInfo info) throws SQLException {
        String sql = new StringBuffer("SELECT count(*) as num FROM ").append(info.mainTblName).toString();
        PreparedStatement pstmt = connDb.prepareStatement(sql);
        ResultSet rst = pstmt.executeQuery();
        int num = 0;
        if (rst.next()) {
            num = rst.getInt("num");
        }
        pstmt.close();
        System.out.println(new StringBuffer("{").append(info.elementNamespace).append("}")
                .append(info.elementName).append("のデータ数は").append(num).toString());

        return true;
    }

    /**
     * Empties each sub table first and then the main table, keeping the tables themselves.
     * internal=true, as passed from deleteFeatureType, suppresses the cleared message.
     */
    private boolean clearFeatureType(Connection connDb, SchemaInfo info, boolean internal) throws SQLException {
        for (int cnt = 0; cnt < info.subTblNameList.size(); cnt++) {
            String tblName = (String) info.subTblNameList.get(cnt);
            String sql = new StringBuffer("DELETE FROM ").append(tblName).toString();
            PreparedStatement pstmt = connDb.prepareStatement(sql);
            pstmt.executeUpdate();
            pstmt.close();
        }
        String sql = new StringBuffer("DELETE FROM ").append(info.mainTblName).toString();
        PreparedStatement pstmt = connDb.prepareStatement(sql);
        pstmt.executeUpdate();
        pstmt.close();
        if (!internal) {
            System.out.println(new StringBuffer("{").append(info.elementNamespace).append("}")
                    .append(info.elementName).append("のデータをクリアしました").toString());
        }

        return true;
    }

    /**
     * Deletes the metadata first (element, then schema, then type rows) and afterwards handles the
     * data tables according to the data mode. Both properties are read on each call.
     */
    private boolean deleteFeatureType(Connection connDb, SchemaInfo info) throws SQLException {
        boolean rc = true;

        // Defaults mean a plain delete only sets deleted=1 on the metadata and leaves all data in
        // place.
        String delSchemaMode = System.getProperty(PROPS_DEL_SCHEMA_MODE, DEL_SCHEMA_MODE_FLG);
        String delDataMode = System.getProperty(PROPS_DEL_DATA_MODE, DEL_DATA_MODE_NONE);

        // The physical and logical branches match the same rows; they differ only in DELETE versus
        // UPDATE ... SET deleted=1.
        if (delSchemaMode.equals(DEL_SCHEMA_MODE_DEL)) {    // 物理削除
            // 1.__element__テーブルから削除する。
            String sql = new StringBuffer("DELETE FROM ").append(TBL_ELEMENT)
                    .append(" WHERE deleted=0 and element_name=? and element_namespace=?").toString();
            PreparedStatement pstmt = connDb.prepareStatement(sql);
            pstmt.setString(1, info.elementName);
            pstmt.setString(2, info.elementNamespace);
            pstmt.executeUpdate();
            pstmt.close();
            // 2.__schema__テーブルから削除する。
            sql = new StringBuffer("DELETE FROM ").append(TBL_SCHEMA)
                    .append(" WHERE deleted=0 and schema_id=?").toString();
            pstmt = connDb.prepareStatement(sql);
            // The schema row is keyed by schema_id and the type rows below by schema_uri, both
            // bound to the same schemaUri, so every live type of that schema is removed, not just
            // the element's own type.
            pstmt.setString(1, info.schemaUri);
            pstmt.executeUpdate();
            pstmt.close();
            // 3.__type__テーブルから削除する。
            sql = new StringBuffer("DELETE FROM ").append(TBL_TYPE)
                    .append(" WHERE deleted=0 and schema_uri=?").toString();
            pstmt = connDb.prepareStatement(sql);
            pstmt.setString(1, info.schemaUri);
            pstmt.executeUpdate();
            pstmt.close();

        } else                                    // 論理削除
        {
            // 1.__element__テーブルを論理削除する。
            String sql = new StringBuffer("UPDATE ").append(TBL_ELEMENT)
                    .append(" SET deleted=1 WHERE deleted=0 and element_name=? and element_namespace=?").toString();
            PreparedStatement pstmt = connDb.prepareStatement(sql);
            pstmt.setString(1, info.elementName);
            pstmt.setString(2, info.elementNamespace);
            pstmt.executeUpdate();
            pstmt.close();
            // 2.__schema__テーブルを論理削除する
            sql = new StringBuffer("UPDATE ").append(TBL_SCHEMA)
                    .append(" SET deleted=1 WHERE deleted=0 and schema_id=?").toString();
            pstmt = connDb.prepareStatement(sql);
            pstmt.setString(1, info.schemaUri);
            pstmt.executeUpdate();
            pstmt.close();
            // 3.__type__テーブルを論理削除する。
            sql = new StringBuffer("UPDATE ").append(TBL_TYPE)
                    .append(" SET deleted=1 WHERE deleted=0 and schema_uri=?").toString();
            pstmt = connDb.prepareStatement(sql);
            pstmt.setString(1, info.schemaUri);
            pstmt.executeUpdate();
            pstmt.close();
        }
        // DELETE reuses clearFeatureType quietly; DROP drops sub tables and then the main table,
        // with IF EXISTS so an already missing table does not raise an error.
        if (delDataMode.equals(DEL_DATA_MODE_DEL)) {    // 物理削除
            clearFeatureType(connDb, info, true);
        } else if (delDataMode.equals(DEL_DATA_MODE_DROP)) {
            // 4.データテーブルを削除する
            for (int cnt = 0; cnt < info.subTblNameList.size(); cnt++) {
                String tblName = (String) info.subTblNameList.get(cnt);
                String sql = new StringBuffer("DROP TABLE IF EXISTS ").append(tblName).toString();
                PreparedStatement pstmt = connDb.prepareStatement(sql);
                pstmt.executeUpdate();
                pstmt.close();
            }

            String sql = new StringBuffer("DROP TABLE IF EXISTS ").append(info.mainTblName).toString();
            PreparedStatement pstmt = connDb.prepareStatement(sql);
            pstmt.executeUpdate();
            pstmt.close();
        }
        if (rc) {
            System.out.println(new StringBuffer("{").append(info.elementNamespace)
                    .append("}").append(info.elementName).append("を削除しました").toString());
        } else {
            System.out.println(new StringBuffer("{").append(info.elementNamespace)
                    .append("}").append(info.elementName).append("を削除できませんしました").toString());
        }
        return rc;
    }

    private Connection connectionDb(CommandLineHandler optHandler, CommandLine cmd) {
        String host = System.getProperty(PROPS_DFT_HOST, "localhost");
        String port = System.getProperty(PROPS_DFT_PORT, "3306");
        String user = System.getProperty(PROPS_DFT_USER, "root");
        String pass = System.getProperty(PROPS_DFT_PASS, "");
        String db = System.getProperty(PROPS_DFT_DB, "tellevia$devel");

        if (cmd.hasOption("host")) {
            host = cmd.getOptionValue("host");
        }
        if (cmd.hasOption("port")) {
            port = cmd.getOptionValue("port");
        }
        if (cmd.hasOption("user")) {
            user = cmd.getOptionValue("user");
        }
        if (cmd.hasOption("pass")) {
            pass = cmd.getOptionValue("pass");
        }
        if (cmd.hasOption("db")) {
            db = cmd.getOptionValue("db");
        }

        String jdbcDriver = "com.mysql.jdbc.Driver";
        String jdbcUri = new StringBuffer("jdbc:mysql://").append(host)
                .append(":").append(port).append("/").append(db).toString();

        Connection dbConn = DbUtil.connectDb(jdbcDriver, jdbcUri, user, pass);

        return dbConn;
    }

    /**
     * Type and alias-row data for one element as read by findSchema; its id becomes the main data
     * table name.
     */
    class SchemaTypeInfo {

        // type名
        private String typeName;
        // type名前空間
        private String typeNamespace;
        // ID数
        private int idNum;
        // ID
        private String id;
        private String alias;

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getIdNum() {
            return idNum;
        }

        public void setIdNum(int idNum) {
            this.idNum = idNum;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeNamespace() {
            return typeNamespace;
        }

        public void setTypeNamespace(String typeNamespace) {
            this.typeNamespace = typeNamespace;
        }
    }

    /**
     * Result of findSchema; findSchema assigns the fields directly rather than through the
     * setters, and subTblNameList holds String table names.
     */
    class SchemaInfo {

        private String elementName;
        private String elementNamespace;
        // elementに対見つかた型情報
        private SchemaTypeInfo elementTypeInfo;
        // スキムURI
        private String schemaUri;
        // スキム定義
        private String schemaDef;
        //  メインデータテーブル
        private String mainTblName;
        //  サブデータテーブル名リスト
        private List subTblNameList;

        /**
         * The nested info and list are created up front so findSchema can assign into them and
         * clearFeatureType or deleteFeatureType can iterate an empty list when no sub tables
         * exist.
         */
        SchemaInfo() {
            elementTypeInfo = new SchemaTypeInfo();
            subTblNameList = new ArrayList();
        }

        public String getElementName() {
            return elementName;
        }

        public void setElement_name(String element_name) {
            this.elementName = element_name;
        }

        public String getElementNamespace() {
            return elementNamespace;
        }

        public void setElement_namespace(String element_namespace) {
            this.elementNamespace = element_namespace;
        }

        public String getSchemaDef() {
            return schemaDef;
        }

        public void setSchemaDef(String schemaDef) {
            this.schemaDef = schemaDef;
        }

        public String getSchemaUri() {
            return schemaUri;
        }

        public void setSchemaUri(String schemaUri) {
            this.schemaUri = schemaUri;
        }
    }

    /**
     * Runs two queries: a four-table join that must yield a live element, type, schema and alias
     * row, then a table listing for sub tables. Only the first joined row is used. Returns null
     * when no row matches or any exception occurs (printed).
     */
    SchemaInfo findSchema(Connection connDb, String element_name, String element_namespace) {
        PreparedStatement pstmt = null;
        ResultSet rst = null;
        SchemaInfo schemaInfo = new SchemaInfo();

        boolean rc = false;
        try {
            // feature名をセットする
            schemaInfo.elementName = element_name;
            schemaInfo.elementNamespace = element_namespace;
            //　1.element名からschéma定義が見つかるかどうかを検証する
            String sql = new StringBuffer("SELECT a.type_name as type_name, a.type_namespace as type_namespace, c.schema_id as schema_id, c.schema_definition as schema_definition,")
                    .append(" d.id_number as id_number, d.id as id, d.alias as alias")
                    .append(" FROM ").append(TBL_ELEMENT).append(" a, ").append(TBL_TYPE)
                    .append(" b,").append(TBL_SCHEMA).append(" c,").append(TBL_ALIAS).append(" d").append(" WHERE a.deleted=0 ")
                    .append(" and b.deleted=0 ").append(" and c.deleted=0 ").append(" and d.deleted=0 ")
                    .append(" and a.type_namespace = b.type_namespace")
                    .append(" and a.type_name = b.type_name")
                    .append(" and b.schema_uri = c.schema_id")
                    .append(" and a.element_name=? and a.element_namespace=?").append(" and d.local_name=?")
                    .append(" and d.namespace=?").toString();
            // The element name and namespace are bound twice, once for the element row and once
            // for the alias row's local_name and namespace, so the element must also have a live
            // alias entry.
            pstmt = connDb.prepareStatement(sql);

            pstmt.setString(1, element_name);
            pstmt.setString(2, element_namespace);

            pstmt.setString(3, element_name);
            pstmt.setString(4, element_namespace);

            rst = pstmt.executeQuery();
            if (rst.next()) {
//				 typName
                Blob blob = rst.getBlob("type_name");
                schemaInfo.elementTypeInfo.typeName = new String(blob.getBytes(1, (int) blob.length()));
//				 typeNamespace
                blob = rst.getBlob("type_namespace");
                schemaInfo.elementTypeInfo.typeNamespace = new String(blob.getBytes(1, (int) blob.length()));
//				 schemaUri
                blob = rst.getBlob("schema_id");
                schemaInfo.schemaUri = new String(blob.getBytes(1, (int) blob.length()));
//				 schemaDefiniton
                blob = rst.getBlob("schema_definition");
                schemaInfo.schemaDef = new String(blob.getBytes(1, (int) blob.length()));
//				 id_number
                schemaInfo.elementTypeInfo.idNum = rst.getInt("id_number");
//				 id
                blob = rst.getBlob("id");
                schemaInfo.elementTypeInfo.id = new String(blob.getBytes(1, (int) blob.length()));
//				 alias
                blob = rst.getBlob("alias");
                schemaInfo.elementTypeInfo.alias = new String(blob.getBytes(1, (int) blob.length()));

                // The alias row's id is the name of the main data table.
                schemaInfo.mainTblName = schemaInfo.elementTypeInfo.id;

                rst.close();
                pstmt.close();
                // schemaInfo.mainTblNameに該当する全テーブルを取得
                //　元データテーブルが存在するかどうかをチェックする
                sql = "show tables";
                pstmt = connDb.prepareStatement(sql);
                rst = pstmt.executeQuery();
                // Matches the main table name followed by a literal '$' and anything after it,
                // e.g. main table t12 matches t12$geom but neither t12 itself nor t123$x.
                String subTablePattern = new StringBuffer("^").append(schemaInfo.mainTblName).append("\\$.*$").toString();
                while (rst.next()) {
                    String tblName = rst.getString(1);
                    if (tblName.matches(subTablePattern)) {
                        schemaInfo.subTblNameList.add(tblName);
                    }
                }

                rst.close();
                pstmt.close();
                // Success is marked only after both queries have completed.
                rc = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                }
            }
            if (rst != null) {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                }
            }
        }
        return rc ? schemaInfo : null;
    }
}
