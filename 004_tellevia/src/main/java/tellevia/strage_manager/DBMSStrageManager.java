/*
 * Keeps XML schemas, type and element definitions, and element instances in a relational database
 * reached through a DatabaseConnection, using MySQL-style backtick quoting, auto_increment and
 * inline index() clauses. Each registration marks older bookkeeping rows deleted=TRUE before
 * inserting a new one, so lookups filter on deleted=FALSE and treat two live rows as an error.
 * Every type or element name gets an ID string from the alias table, and an element's ID is also
 * the name of the table that holds its instances; insert, delete, restore, update and retrieval
 * all go through that ID. Lookups try in-memory maps first: a static type dictionary shared by
 * every instance, plus per-object element and name maps filled from the database on a hit.
 */
package tellevia.strage_manager;

import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.sql.TableDefinition;
import tellevia.sql.TableRow;
import tellevia.strage_manager.schema.XMLSchemaParseAndRegister;
import tellevia.strage_manager.schema.XMLSchemaParserException;
import tellevia.strage_manager.type_definition.ElementColumnNameFactory;
import tellevia.strage_manager.type_definition.ElementName;
import tellevia.strage_manager.type_definition.TypeDefinition;
import tellevia.strage_manager.type_definition.TypeException;
import tellevia.strage_manager.type_definition.TypeName;
import tellevia.strage_manager.type_definition.TypedInstance;
import tellevia.strage_manager.type_definition.TypedInstanceSet;
import tellevia.util.Pair;
import tellevia.util.StringSplitter;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;
import tellevia.xml.util.PrefixMap;
import tellevia.xml.util.XMLFormatConverter;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

public class DBMSStrageManager extends StrageManager{

    /**
     * Table with one row per schema registration: target_namespace, schema_id, schema_definition
     * (the serialized XML) and a deleted flag.
     */
    static final String SCHEMA_TABLE_NAME = "__schema__";
	
    /**
     * Table mapping an element's namespace and local name to its type's namespace and name, with a
     * deleted flag.
     */
    static final String ELEMENT_TABLE_NAME = "__element__";
    
    /**
     * Table mapping a type's namespace and name to the schema_id it came from, read back by
     * getTypeDefinition to reparse that schema.
     */
    static final String TYPE_TABLE_NAME = "__type__";
    
    /**
     * Table giving each universal name an id_number, an "id" string built from it, and a readable
     * alias; queried by getUniversalNameID and written by registerUniversalNameIfNotRegistrated.
     */
    static final String UNIVERSAL_NAME_ALIAS_TABLE_NAME = "__universal_name_alias__";
	
    private DatabaseConnection db;
	
    // -- cached data -------------------------------------------------

    private static TypeDictionary typeDictionaryCache = new TypeDictionary(); 

    /**
     * Filled by getElementTypeName on a database hit and by registerElementDefinition once the
     * element's tables exist; nothing in this class removes entries, so they last as long as this
     * object.
     */
    private Map<ElementName, TypeName> elementDictionaryCache; 
    
    /**
     * Filled only by getUniversalNameID when a live row is found; a missing name is not cached, so
     * each lookup of an unregistered name queries the database again.
     */
    private Map<UniversalName, String> universalNameDictionaryCache;
    
    public DBMSStrageManager(DatabaseConnection db){
	// Only checked when assertions are enabled; otherwise a null connection fails later at the
	// first database call.
	assert(db != null);
	this.db = db;
	elementDictionaryCache = new HashMap<ElementName, TypeName>();
	universalNameDictionaryCache = new HashMap<UniversalName, String>();
    }
    
    public void connect(String databaseName, String user, String passwd) throws DatabaseConnectionException{
	db.connect(databaseName, user, passwd);
    }

    public void close() throws DatabaseConnectionException{
	db.close();
    }

    // -- database access general function ------------------------------------

    public void registerSchema(Element schema, PrefixMap prefixMap)
	    throws StrageException {
	// Parsing comes first because the schema ID and target namespace stored below are read from
	// the parser afterwards; a parse failure leaves the schema table untouched.
	XMLSchemaParseAndRegister parser = new XMLSchemaParseAndRegister();
	try{
	    parser.parseXMLSchemaDOMElement(schema, prefixMap, this, false);
	}catch(XMLSchemaParserException e){
	    throw new StrageException(e.getMessage());
	}
	// The DOM is serialized back to text so the exact schema can be reparsed later by
	// getTypeDefinition; toString uses the platform default charset.
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	try{
	    XMLFormatConverter.print(schema, buf);
	}catch(TransformerException e){
	    throw new StrageException("Can't create schema string", e);
	}
        // Older rows with the same schema ID are marked deleted before the insert, so getSchema
        // finds exactly one live row; for a new ID the UPDATE just matches no rows.
        try{
	    //do we have to delete?
	    PreparedStatement deleteStatement = db.prepareStatement(
		"UPDATE "+SCHEMA_TABLE_NAME +
		" SET deleted=TRUE" +
		" WHERE schema_id=?");
	    PreparedStatement insertStatement = db.prepareStatement(
		"INSERT INTO "+SCHEMA_TABLE_NAME +
		" (target_namespace," + 
		"schema_id," +
		"schema_definition)" +
		" VALUES (?, ?, ?)");
	    try{
		deleteStatement.setString(1, parser.getSchemaID());
		deleteStatement.executeUpdate();
		insertStatement.setString(1, parser.getTargetNamespace());
		insertStatement.setString(2, parser.getSchemaID());
		insertStatement.setString(3, buf.toString());
		insertStatement.executeUpdate();
	    }catch(SQLException e){
		throw new StrageException("Can't update "
		  + "schema definition: "+e.getMessage(), e);
	    }
	}catch(DatabaseConnectionException e){
	    throw new StrageException("Can't update "
		  + "schema definition: "+e.getMessage(), e);
	}
    }

    /**
     * Matches on target namespace only, so it returns every live schema sharing the element's
     * namespace, whether or not it declares that element; an empty list means none.
     */
    public List<String> getSchemasOfElement(ElementName elementName)
	    throws StrageException {
	String query = "SELECT `schema_definition` FROM `"+SCHEMA_TABLE_NAME+"`" +
		"WHERE `target_namespace`=? " +
		"AND deleted=FALSE";
	System.err.println("#" + query);
	List<String> ret = new ArrayList<String>();
	try{
	    PreparedStatement queryStatement = db.prepareStatement(query);
	    queryStatement.setString(1, elementName.getNamespace());
	    ResultSet r = queryStatement.executeQuery();
	    while(r.next()){
		ret.add(r.getString(1));
	    }
	    r.close();
	    return ret;
	}catch(SQLException e){
	    throw new StrageException(e);
	}catch (DatabaseConnectionException e) {
	    throw new StrageException(e);
	}
    }

    /**
     * Never returns null: no live row or more than one live row for the ID both raise a
     * StrageException.
     */
    public String getSchema(String schemaID) throws StrageException {
	String query = "SELECT `schema_definition` FROM `"+SCHEMA_TABLE_NAME+"`" +
		"WHERE `schema_id`=? " +
		"AND deleted=FALSE";
	System.err.println("#" + query);
	String ret = null;
	try{
	    PreparedStatement queryStatement = db.prepareStatement(query);
	    queryStatement.setString(1, schemaID);
	    ResultSet r = queryStatement.executeQuery();
	    while(r.next()){
		// A second row means the deleted-marking in registerSchema did not leave a single live
		// definition, which is reported rather than picking one.
		if(ret != null){
		    throw new StrageException("schema bounded to schema id ["+
		    schemaID+"] multiply defined");
		}
		ret = r.getString(1);
	    }
	    r.close();
	}catch(SQLException e){
	    throw new StrageException(e);
	}catch (DatabaseConnectionException e) {
	    throw new StrageException(e);
	}
	if(ret == null){
	    throw new StrageException("schema bounded to schema id ["+
		    schemaID+"] not found");
	}
	return ret;
    }

    /**
     * The name alias and the cache entry are written even when definition is null or
     * cacheUpdateOnly is set; only the type table write depends on both checks passing.
     */
    public synchronized void registerTypeDefinition(TypeName typeName,
	    TypeDefinition definition, String schemaID, boolean cacheUpdateOnly)
	    throws StrageException {
	System.err.println(getClass().getName() + ": " + "registerTypeDefinition: "
		+ "[" + typeName.getNamespace() + " " + typeName.getLocalName()+"]");

	registerUniversalNameIfNotRegistrated(typeName);
	typeDictionaryCache.registerType(typeName, definition);

	if(definition == null){
	    System.err.println("definition == null");
	    return;
	}
	System.err.println("definition != null");
	if(cacheUpdateOnly){
	    return;
	}

	// A type maps either to one SQL type or to a list of columns; the composite list is computed
	// here only to confirm the mapping works, and a null list stops before any row is written.
	SQLDataType singleSQLDataType = definition.getSingleSQLDataType();
	if(singleSQLDataType != null){
	    System.err.println("single sql type = [" + singleSQLDataType.getSQLDataTypeString()+"]");
	}else{
	    System.err.println("single sql type = null");
	    List<TableColumnDefinition> columns;
	    try{
		columns = definition.getCompositeSQLDataType(this, (SimpleXPath )null);
	    }catch(TypeException e){
		throw new StrageException(e.getMessage(), e);
	    }
	    if(columns == null){
		throw new StrageException("Can't determine type definition");
	    }


	}
        // Same replace pattern as registerSchema: mark the live row for this namespace and name
        // deleted, then insert the new one pointing at schemaID.
        try{
	    //do we have to delete?
	    PreparedStatement updateStatement = db.prepareStatement(
		"UPDATE "+TYPE_TABLE_NAME +
		" SET deleted=TRUE" +
		" WHERE" +
		" type_namespace=?" +
		" AND" +
		" type_name =?");
	    PreparedStatement insertStatement = db.prepareStatement(
		"INSERT INTO "+TYPE_TABLE_NAME +
		" (type_namespace,type_name,schema_uri)" + 
		" VALUES (?,?,?)");
	    try{
		updateStatement.setString(1, typeName.getNamespace());
		updateStatement.setString(2, typeName.getLocalName());
		updateStatement.executeUpdate();
		insertStatement.setString(1, typeName.getNamespace());
		insertStatement.setString(2, typeName.getLocalName());
		insertStatement.setString(3, schemaID);
		insertStatement.executeUpdate();
	    }catch(SQLException e){
		throw new StrageException("Can't update "
		  + "type definition: "+e.getMessage(), e);
	    }
	}catch(DatabaseConnectionException e){
	    throw new StrageException("Can't update "
		  + "type definition: "+e.getMessage(), e);
	}
    }
    
    
    /**
     * Shares the instance lock with registerTypeDefinition, but the type cache is static and
     * shared by every instance, so the lock does not cover other instances' access to it.
     */
    public synchronized TypeDefinition getTypeDefinition(TypeName typeName) throws StrageException{
	TypeDefinition t = typeDictionaryCache.getType(typeName);
	if(t != null){
	    return t;
	}
	String strageExceptionMessage = "Can't get type definition of "
		+ typeName.toString();
	ResultSet r = null;
	try{
	    PreparedStatement queryStatement = db.prepareStatement(
		"SELECT schema_uri FROM "+TYPE_TABLE_NAME+
		" WHERE type_namespace=?" +
		" AND type_name=?" +
		" AND deleted=FALSE");
	    queryStatement.setString(1, typeName.getNamespace());
	    queryStatement.setString(2, typeName.getLocalName());
	    r = queryStatement.executeQuery();
	    int count = 0;
	    String schemaID = null;
	    while(r.next()){
		count++;
		schemaID = r.getString(1);
	    }
	    // Returns null when no live row exists or the last row read has a null schema_uri; this
	    // check runs before the duplicate check, so two rows whose last schema_uri is null also
	    // yield null.
	    if(count==0 || schemaID ==null){
		return null;
	    }
	    if(count >= 2){
		throw new StrageException(strageExceptionMessage + ": "
			+ "element type definition" +
			" multiply defined");
	    }
	    // getSchema throws if the referenced schema row is missing or duplicated, so a dangling
	    // schema_uri surfaces as an exception, not a null.
	    String schemaString = this.getSchema(schemaID);
	    XMLSchemaParseAndRegister parser = new XMLSchemaParseAndRegister();
	    try{
		// The stored schema is reparsed with this manager and a true flag, and the type is then
		// read from the cache again; the result can still be null if the parse did not register
		// this name.
		parser.parseXMLSchemaString(schemaString, this, true);
	    }catch(XMLSchemaParserException e){
		throw new StrageException(e.getMessage());
	    }
	    return typeDictionaryCache.getType(typeName);
	}catch(SQLException e){
	    throw new StrageException(strageExceptionMessage + ": "
		    + e.getMessage(), e);
	}catch (DatabaseConnectionException e) {
	    throw new StrageException(strageExceptionMessage + ": " 
		    + e.getMessage());
	}finally{
	    // An exception thrown while closing replaces any exception already leaving the try block.
	    try{
		if(r != null){
		    r.close();
		}
	    }catch(SQLException e){
		throw new StrageException(strageExceptionMessage + ": "
			+ e.getMessage());
	    }
	}
    }

    /**
     * Both names get alias IDs in every mode; the element ID is needed below because it becomes
     * the instance table name.
     */
    public void registerElementDefinition(ElementName elementName,
	TypeName typeName, boolean cacheUpdateOnly)
	throws StrageException {
	System.err.println("registerElementDefinition: [" 
		+ elementName.getNamespace() +" - " 
		+ elementName.getLocalName() +"]: "
		+ "[" + typeName.getNamespace()
		+ " - " + typeName.getLocalName()+"]");

	registerUniversalNameIfNotRegistrated(typeName);
	String elementID = getUniversalNameID(elementName);
	if(elementID == null){
	    //register !
	    registerUniversalNameIfNotRegistrated(elementName);
	    elementID= getUniversalNameID(elementName);
	}

	// In cache-update mode the element table, the instance tables and elementDictionaryCache are
	// all left unchanged; getElementTypeName will later fill the cache from the database.
	if(cacheUpdateOnly){
	    return;
	}

        try{
	    //do we have to delete?
	    PreparedStatement updateStatement = db.prepareStatement(
		"UPDATE "+ELEMENT_TABLE_NAME +
		" SET deleted=TRUE" +
		" WHERE" + 
		" element_namespace=?" +
		" AND" +
		" element_name =?");
	    PreparedStatement insertStatement = db.prepareStatement(
		"INSERT INTO "+ELEMENT_TABLE_NAME +
		" (element_namespace,element_name," +
		"type_namespace,type_name)" + 
		" VALUES (?,?,?,?)");
	    try{
		updateStatement.setString(1, elementName.getNamespace());
		updateStatement.setString(2, elementName.getLocalName());
		insertStatement.setString(1, elementName.getNamespace());
		insertStatement.setString(2, elementName.getLocalName());
		insertStatement.setString(3, typeName.getNamespace());
		insertStatement.setString(4, typeName.getLocalName());
		// The UPDATE must run before the INSERT; in the other order the freshly inserted row would
		// also be marked deleted.
		updateStatement.executeUpdate();
		insertStatement.executeUpdate();
	    }catch(SQLException e){
		throw new StrageException("Can't update "
		  + "element definition: "+e.getMessage(), e);
	    }
	    // The type must already be in the cache or in the type table, so types have to be
	    // registered before elements that use them.
	    TypeDefinition type = this.getTypeDefinition(typeName);
	    if(type == null){
		throw new StrageException("unknown type "+ typeName);
	    }
	    //CREATE TABLE (any existing table is dropped first)
	    String tableName = elementID;
	    String tableColumnsString;
	    SQLDataType t = type.getSingleSQLDataType();
	    TableDefinition tableDefinition = null;
	    // A single-typed element gets one column named by getTopLevelColumnName; a composite type
	    // gets the column list built by TableDefinition, which also names any sub tables.
	    if(t != null){
		tableColumnsString = ElementColumnNameFactory.getTopLevelColumnName()
			+ " " + t.getSQLDataTypeString();
	    }else{
		try{
		    tableDefinition = new TableDefinition(
			    type.getCompositeSQLDataType(this, (SimpleXPath )null));
		    tableColumnsString = tableDefinition.getTableDefinitionString();
		}catch(TypeException e){
		    throw new StrageException("Can't update "
			  + "element definition: "+e.getMessage(), e);
		}
	    }
	    // _id_ numbers instance rows and is the parent key for sub tables; _deleted_ backs virtual
	    // deletes, restoreElement and the filter in getTypedInstanceSet. The trailing comma joins
	    // these to the type's columns.
	    String managementColumnsString
		    = "`_id_` integer not null auto_increment,"
		    + "index(`_id_`),"
		    + "_deleted_ boolean not null default FALSE,";
	    // The table is named by the element's ID, e.g. "id7" when the element got id_number 7, so
	    // renaming IDs would orphan stored instances.
	    String sqlInstruction = "CREATE TABLE `"+tableName+"`" +
		    " (" + managementColumnsString + tableColumnsString + ")";

	    System.err.println("#"+sqlInstruction);
	    // Re-registering an element drops its table and with it every stored instance.
	    db.dropTableIfExists(tableName);
	    db.executeUpdate(sqlInstruction);

	    //create sub tables
	    if(tableDefinition != null){
		// Each sub table holds one blob value per row keyed by _parent_id_, which
		// getSubTableValues reads back for a given parent _id_.
		for(String subTableName : tableDefinition.getSubTables(tableName)){
		    System.err.println("sub table = "+subTableName);
		    db.dropTableIfExists(subTableName);
		    String subTableSqlInstruction 
			= "CREATE TABLE `"+subTableName+"`" +
			" (`_id_` integer not null," +
			"index(`_id_`)," +
			"`_parent_id_` integer not null," +
			"index(`_parent_id_`)," +
			ElementColumnNameFactory.getTopLevelColumnName()+
			" blob)";

		    System.err.println("#"+subTableSqlInstruction);
		    db.executeUpdate(subTableSqlInstruction);
		}
	    }

	    // The cache is updated only after every table was created, so a failure above leaves no
	    // cached mapping.
	    elementDictionaryCache.put(elementName, typeName);
	    return;
	}catch(DatabaseConnectionException e){
	    throw new StrageException("Can't update "
		  + "element definition: "+e.getMessage(), e);
	}
    }


    /**
     * Returns null when the element has no live row or its type columns are null; a found type is
     * cached so later calls skip the query.
     */
    public TypeName getElementTypeName(ElementName elementName)
	    throws StrageException {
	TypeName ret = elementDictionaryCache.get(elementName);
	if(ret != null){
	    return ret;
	}
	String strageExceptionMessage = "Can't get type definition of element "
		+ elementName.toString();
	PreparedStatement queryStatement = null;
	ResultSet r = null;
	try{
	    queryStatement = db.prepareStatement("SELECT type_namespace,type_name FROM "
		    + ELEMENT_TABLE_NAME
		    + " WHERE element_namespace=?"
		    + " AND element_name=?"
		    + " AND deleted=FALSE");
	    queryStatement.setString(1, elementName.getNamespace());
	    queryStatement.setString(2, elementName.getLocalName());
	    r = queryStatement.executeQuery();
	    int count = 0;
	    String typeNamespace = null;
	    String typeLocalName = null;
	    while(r.next()){
		count++;
		typeNamespace = r.getString(1);
		typeLocalName = r.getString(2);
	    }
	    if(count==0 || typeNamespace ==null || typeLocalName == null){
		return null;
	    }
	    // Two live rows mean the deleted-marking in registerElementDefinition did not leave a
	    // single definition, which is reported as an error.
	    if(count >= 2){
		throw new StrageException(strageExceptionMessage + ": "
			+ "element type definition" +
			" multiply defined");
	    }
	    TypeName typeName = new TypeName(typeNamespace, typeLocalName);
	    elementDictionaryCache.put(elementName, typeName);
	    return typeName;
	}catch(SQLException e){
	    throw new StrageException(strageExceptionMessage + ": "
		    + e.getMessage(), e);
	}catch (DatabaseConnectionException e) {
	    throw new StrageException(strageExceptionMessage + ": " 
		    + e.getMessage());
	}finally{
	    try{
		if(r != null){
		    r.close();
		}
	    }catch(SQLException e){
		throw new StrageException(strageExceptionMessage + ": "
			+ e.getMessage());
	    }
	}
    }

    /**
     * The instance's columns become one row in the element's table, whose name is the element's
     * alias ID; _id_ and _deleted_ are left to their column defaults.
     */
    public void insertElement(UniversalName elementName,
	    TypedInstance obj) throws StrageException {
	String tableName;
	try{
	    tableName = getUniversalNameID(elementName);
	}catch(StrageException e){
	    throw e;
	}

	List<TableColumn> columns = obj.getColumns();
	TableRow row = new TableRow(columns);
	try{
	    row.executeInsert(db, tableName);
	}catch(DatabaseConnectionException e){
	    throw new StrageException("data insertion failed: "
		    + e.getMessage(), e);
	}
    }

    /**
     * A virtual delete only sets _deleted_, so rows stay and restoreElement can bring them back;
     * otherwise rows are removed. A null predicate applies to every row in the table.
     */
    public void deleteElement(UniversalName elementName,
	    PredicateDescription predicate, boolean virtualDelete)
	    throws StrageException {
	    String id = getUniversalNameID(elementName);
	    if(id == null){
		throw new StrageException(elementName + " not found");
	    }
	    String sqlString;
	    if(virtualDelete){
		sqlString = "UPDATE `"+id+"`" 
			+ " SET `_deleted_`=TRUE";
	    }else{
		sqlString = "DELETE FROM `"+id+"`";
	    }
	    if(predicate != null){
		// The predicate is added as raw SQL text, so its column names must match the element
		// table's columns.
		sqlString += " WHERE "+predicate.getSQLExpression();
	    }
	    System.err.println("#"+sqlString);
	    try{
		db.executeUpdate(sqlString);
	    }catch(DatabaseConnectionException e){
		throw new StrageException("Can't delete "
		    + "element " + elementName.toString() + ": "
		    + e.getMessage(), e);
	    }
    }

    /**
     * Clears _deleted_ on every row matching the predicate, or on all rows when it is null; rows
     * that were never deleted are unaffected.
     */
    public void restoreElement(UniversalName elementName, 
	    PredicateDescription predicate) throws StrageException {
	    String id = getUniversalNameID(elementName);
	    if(id == null){
		throw new StrageException(elementName + " not found");
	    }
	    String sqlString = "UPDATE `"+id+"`" 
		    + " SET `_deleted_`=FALSE";
	    if(predicate != null){
		sqlString += " WHERE "+predicate.getSQLExpression();
	    }
	    System.err.println("#"+sqlString);
	    try{
		db.executeUpdate(sqlString);
	    }catch(DatabaseConnectionException e){
		throw new StrageException("Can't restore "
		    + "element " + elementName.toString() + ": "
		    + e.getMessage(), e);
	    }
    }

    /**
     * The element ID is checked before the empty-list shortcut, so an unknown element throws even
     * when there is nothing to update.
     */
    public void updateElement(UniversalName elementName,
	    List<Pair<SimpleXPath, String>> updateValues,
	    PredicateDescription predicate, boolean virtualUpdate) 
	    throws StrageException {
	String id = getUniversalNameID(elementName);
	if(id == null){
	    throw new StrageException(elementName + " not found");
	}
	if(updateValues.isEmpty()){
	    return;
	}

	StringBuilder sqlString = new StringBuilder();
	sqlString.append("UPDATE `"+id+"`" 
		+ " SET ");
	boolean firstColumn = true;
	// Each property path becomes a quoted column name via getShortXPathString; two pairs give
	// "UPDATE `id7` SET `a`=?,`b`=?" before any WHERE clause.
	for(Pair<SimpleXPath, String> p : updateValues){
	    String columnName;
	    try{
		columnName = super.getShortXPathString(p.getFirst());
	    }catch(StrageException e){
		throw new StrageException("invalid property: "+p.getFirst(), e);
	    }

	    if(!firstColumn){
		sqlString.append(",");
	    }
	    firstColumn = false;
	    sqlString.append("`");
	    sqlString.append(columnName);
	    sqlString.append("`");
	    sqlString.append("=?");

	}

	if(predicate != null){
	    sqlString.append(" WHERE "+predicate.getSQLExpression());
	}
	System.err.println("#"+sqlString);
	try{
	    // values are bound as parameters, in the order of the SET clause
	    PreparedStatement updateStatement = db.prepareStatement(sqlString.toString());
	    // The second list walk binds values in the same order the first walk wrote placeholders,
	    // so position n of the SET list gets the nth value.
	    int parameterIndex = 1;
	    for(Pair<SimpleXPath, String> p : updateValues){
		updateStatement.setString(parameterIndex++, p.getSecond());
	    }
	    updateStatement.executeUpdate();
	}catch(SQLException e){
	    throw new StrageException("Can't update "
		+ "element " + elementName.toString() + ": "
		+ e.getMessage(), e);
	}catch(DatabaseConnectionException e){
	    throw new StrageException("Can't update "
		+ "element " + elementName.toString() + ": "
		+ e.getMessage(), e);
	}
    }

    public TypedInstanceSet getTypedInstanceSet(ElementName elementName, String sqlWhereBlock)
	    throws StrageException {
	TypeDefinition type;
	try{
	    // The element's type decides which columns are selected and how TypedInstanceSet reads
	    // each row.
	    type = super.getElementTypeDefinition(elementName);
	}catch(StrageException e){
	    throw e;
	}

	// todo: eliminate code dup
	if(type == null){
	    throw new StrageException("type of element "+elementName+ " not found");
	}

	String tableName;
	try{
	    tableName = getUniversalNameID(elementName);
	}catch(StrageException e){
	    throw e;
	}

	try{
	    String retrieveColumnString;
	    SQLDataType t = type.getSingleSQLDataType();
	    // A single-typed element reads its one column through the SQL type's retrieve expression;
	    // a composite type lists every column of its TableDefinition.
	    if(t != null){
		String tableColumnsString
			= ElementColumnNameFactory.getTopLevelColumnName();
		retrieveColumnString = t.getSQLRetrieveColumnString(tableColumnsString);
	    }else{
		retrieveColumnString
			= new TableDefinition(type.getCompositeSQLDataType(this, (SimpleXPath )null)
			).getCommaSeparatedColumnNamesForRawSQLString();
	    }

	    String sqlString = 
	    "SELECT _id_,"+retrieveColumnString+" FROM `" + tableName + "`";
	    // The caller's condition is parenthesised after the deleted filter, so "x=1 OR y=2"
	    // becomes "WHERE `_deleted_`=FALSE AND (x=1 OR y=2)" and cannot return deleted rows.
	    if(sqlWhereBlock != null){
		sqlString += " WHERE `_deleted_`=FALSE AND (" + sqlWhereBlock + ")";
	    }else{
		sqlString += " WHERE `_deleted_`=FALSE";
	    }
	    System.err.println("#"+sqlString);
	    // The open query result is passed into TypedInstanceSet together with this manager instead
	    // of being closed here.
	    return new TypedInstanceSet(type, db.executeQuery(sqlString), this);

	}catch(DatabaseConnectionException e){
	    throw new StrageException("data retrieve failed: "
		    + e.getMessage(), e);
	}catch(TypeException e){
	    throw new StrageException("data retrieve failed: "
		    + e.getMessage(), e);
	}
    }

    /**
     * Reads the blob column of every sub table row whose _parent_id_ equals parentID, the _id_ of
     * a row in the element table; returns an empty list if there are none.
     */
    public List<String> getSubTableValues(String tableName, long parentID) throws StrageException {
	String query = "SELECT `"
	    +ElementColumnNameFactory.getTopLevelColumnName()
	    +	"` FROM `"+tableName+"`" +
		"WHERE `_parent_id_`="+parentID;
	System.err.println("#" + query);
	List<String> ret = new ArrayList<String>();
	try{
	    DatabaseConnection.QueryResult queryResult = db.executeQuery(query);
	    ResultSet r = queryResult.getResultSet();
	    while(r.next()){
		ret.add(r.getString(1));
	    }
	    queryResult.close();
	    return ret;
	}catch(SQLException e){
	    throw new StrageException(e);
	}catch(DatabaseConnectionException e){
	    throw new StrageException(e);
	}
    }
    
    /**
     * Lists every element with a live row in the element table; the literal table name here equals
     * ELEMENT_TABLE_NAME.
     */
    public List<ElementName> getElementList() throws StrageException{
	DatabaseConnection.QueryResult queryResult;
        try {
            queryResult = db.executeQuery(
                "SELECT element_namespace,element_name FROM __element__"+
                " WHERE deleted=FALSE");
        } catch (DatabaseConnectionException e) {
            throw new StrageException(e);
        }
        List<ElementName> featureTypeList = new ArrayList<ElementName>();
        try {
            ResultSet r = queryResult.getResultSet();
            while(r.next()){
        	featureTypeList.add(new ElementName(r.getString(1), r.getString(2)));
            }
    	    queryResult.close();
    	    return featureTypeList;
        }catch (SQLException e) {
            throw new StrageException(e);
        }catch(DatabaseConnectionException e){
            throw new StrageException(e);
        }
    }

    public void registerUniversalNameIfNotRegistrated(
	UniversalName universalName) throws StrageException {
	System.err.println(getClass().getName() + ": "
		+ "registerUniversalNameIfNotRegistrated: "
		+ universalName.getNamespace() + " - "+universalName.getLocalName()+"]");

	// Already registered names, found in the cache or the alias table, leave everything unchanged,
	// so calling this repeatedly is harmless.
	if(getUniversalNameID(universalName) != null){
	    return;
	}
	
	try{
	    // The max lookup and the insert run inside one transaction so the next number is taken
	    // from the current maximum.
	    db.startTransaction();
	    //not yet defined, create new ID!
	    long idNumber = db.getMaxLongValueFromTable(UNIVERSAL_NAME_ALIAS_TABLE_NAME, "id_number");
	    // New IDs continue from the highest id_number: a maximum of 41 gives id_number 42 and id
	    // "id42"; the alias adds a dash, a segment picked from the namespace, a dash and the local
	    // name.
	    idNumber++;
	    String idString = "id" + Long.toString(idNumber);
	    String alias = idString + "-"
		    + StringSplitter.getLastNonEmptyElement(universalName.getNamespace(), "/")
		    + "-" + universalName.getLocalName();

	    PreparedStatement s = db.prepareStatement(
		"INSERT INTO "+UNIVERSAL_NAME_ALIAS_TABLE_NAME +
		" (namespace,local_name,"
		+"id_number,id,alias)" +
		" VALUES (?,?,?,?,?)");
	    try{
		s.setString(1, universalName.getNamespace());
		s.setString(2, universalName.getLocalName());
		s.setLong(3, idNumber);
		s.setString(4, idString);
		s.setString(5, alias);
		s.executeUpdate();
	    }catch(SQLException e){
		throw new StrageException("Can't update "
		  + "universal name id: "+e.getMessage(), e);
	    }
	    // The return value is discarded; this read puts the new ID in the name cache.
	    getUniversalNameID(universalName);
	}catch(DatabaseConnectionException e){
	    throw new StrageException("Can't update "
		  + "universal name id: "+e.getMessage(), e);
	}finally{
	    try{
		db.endTransaction();
	    }catch(DatabaseConnectionException e){
		throw new StrageException("Can't close database connection", e);
	    }
	}
    }
    
    /**
     * Returns null when no live alias row exists and throws when more than one does; only found
     * IDs are cached.
     */
    public String getUniversalNameID(
	UniversalName universalName) throws StrageException {
	
	String id = universalNameDictionaryCache.get(universalName);
	if(id != null){
	    return id;
	}
	
	ResultSet r = null;
	// already defined?
	try{
	    PreparedStatement queryStatement = db.prepareStatement(
		"SELECT id FROM "
		+ UNIVERSAL_NAME_ALIAS_TABLE_NAME
		+ " WHERE NOT deleted" 
		+ " AND namespace=?"
		+ " AND local_name=?"
	    );
	    queryStatement.setString(1, universalName.getNamespace());
	    queryStatement.setString(2, universalName.getLocalName());
	    r = queryStatement.executeQuery();
	    long count = 0;
	    while(r.next()){
		id = r.getString(1);
		count++;
	    }
	    if(count == 0){
		return null;
	    }
	    if(count >= 2){
		throw new StrageException("Database consistency error: id of ["
			+universalName.getNamespace()+" - "+universalName.getLocalName()
			+"] multiply defined");
	    }
	    universalNameDictionaryCache.put(universalName, id);
	}catch(SQLException e){
	    throw new StrageException(e);
	}catch(DatabaseConnectionException e){
	    throw new StrageException(e);
	}finally{
	    if(r != null){
		try{
		    r.close();
		}catch(SQLException e){
		    throw new StrageException("Can't close database connection", e);
		}
	    }
	}
	return id;
    }
    
    /**
     * Time comes from the database connection rather than the local clock.
     */
    public Date getCurrentTime() throws StrageException{
	try{
	    return this.db.getCurrentTime();
	}catch(DatabaseConnectionException e){
	    throw new StrageException(e);
	}
    }
}
