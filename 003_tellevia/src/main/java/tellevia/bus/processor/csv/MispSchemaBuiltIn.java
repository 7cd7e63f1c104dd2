/*
 * Holds two comma-separated lists of XML Schema type names, one for elements and one for
 * attributes, as static state shared by the whole process. Both lists start from the defaults and
 * can be replaced through the setters. The membership tests search the current string directly.
 * The array getters split that string on first use, and the setters split it again at once, so the
 * cached array always follows the latest string. The element default adds geometryPropertyType and
 * TimePositionType, which the attribute default lacks.
 */
package tellevia.bus.processor.csv;

/**
 * GML拡張スキーマのビルトイン型を定義します。
 */
public class MispSchemaBuiltIn {
    /** 組み込み要素型のデフォルト値です。 */
    public static final String dftBuiltinElementType =
        "anySimpleType,anyURI,base64Binary,boolean,byte,date,"
        + "dateTime,decimal,double,duration,ENTITIES,"
        + "ENTITY,float,gDay,geometryPropertyType,gMonth,"
        + "gMonthDay,gYear,gYearMonth,hexBinary,ID,"
        + "IDREF,IDREFS,int,integer,language,"
        + "long,Name,NCName,negativeInteger,NMTOKEN,"
        + "NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,NOTATION,"
        + "positiveInteger,QName,short,string,timedate,"
        + "TimePositionType,token,unsignedByte,unsignedInt,unsignedLong,"
        + "unsignedShort";

    /** 組み込み属性型のデフォルト値です。 */
    public static final String dftBuiltinAttributeType =
        "anySimpleType,anyURI,base64Binary,boolean,byte,date,"
        + "dateTime,decimal,double,duration,ENTITIES,"
        + "ENTITY,float,gDay,gMonth,gMonthDay,gYear,"
        + "gYearMonth,hexBinary,ID,IDREF,IDREFS,int,"
        + "integer,language,long,Name,NCName,negativeInteger,"
        + "NMTOKEN,NMTOKENS,nonNegativeInteger,nonPositiveInteger,normalizedString,"
        + "NOTATION,positiveInteger,QName,short,string,timedate,"
        + "token,unsignedByte,unsignedInt,unsignedLong,unsignedShort";

    /** 組み込み要素型の定義文字列です。*/
    private static String builtinElementType = dftBuiltinElementType;

    /** 組み込み属性型の定義文字列です。*/
    private static String builtinAttributeType = dftBuiltinAttributeType;

    /**  組み込み要素型の配列です。*/
    private static String[] builtinElementTypes = null;
    
    /**  組み込み属性型の配列です。*/
    private static String[] builtinAttributeTypes = null; 

    /** 引数のStringが組み込み要素型であるか否かを判定します。 */
    public static boolean isBuiltinElementType(String typeName) {
        // Wrapping both the list and the name in commas matches only whole entries: "int" matches
        // ",int," but is not found inside ",integer,". Matching is case-sensitive.
        return ("," + builtinElementType + ",")
        .indexOf("," + typeName + ",") >= 0;
    }

    /** 引数のStringが組み込み属性型であるか否かを判定します。 */
    public static boolean isBuiltinAttributeType(String typeName) {
        // Uses the same whole-entry comma match as the element check, but runs it against the
        // attribute list.
        return ("," + builtinAttributeType + ",")
        .indexOf("," + typeName + ",") >= 0;
    }

    /** 組み込み要素型の定義文字列を戻します。*/
    public static String getBuiltinElementType() {
        return builtinElementType;
    }

    /** 
     * 組み込み要素の定義文字列を設定します。
     * @param builtinElementDataType 組み込み要素型の定義文字列
     */
    public static void setBuiltinElementType(String builtinElementDataType) {
        builtinElementType = builtinElementDataType;
        // The array is rebuilt right away so the getters never return entries from the old string.
        // This makes a non-null argument a precondition, because the split runs immediately.
        makeBuiltinElementTypes();
    }
    
    /** 組み込み要素型の配列を戻します。*/
    public static String[] getBuiltinElementTypes() {
        // The array is built lazily on the first call. Later calls reuse it until a setter
        // replaces the string.
        if (builtinElementTypes == null)
            makeBuiltinElementTypes();
        // Returns the cached array itself, not a copy, so changes a caller makes to it are seen by
        // every later caller.
        return builtinElementTypes;
    }
    
    /** 組み込み要素の配列を作成します。*/
    private static void makeBuiltinElementTypes() {
        // split drops trailing empty entries, so "a,b," yields two elements, ["a", "b"].
        builtinElementTypes = builtinElementType.split(",");
        if (builtinElementTypes == null)
            builtinElementTypes = new String[0];
    }

    /** 組み込み属性型の定義文字列を戻します。*/
    public static String getBuiltinAttributeType() {
        return builtinAttributeType;
    }

    /** 
     * 組み込み属性の定義文字列を設定します。
     * @param builtinAttributeDataType 組み込み属性型の定義文字列
     */
    public static void setBuiltinAttributeType(String builtinAttributeDataType) {
        builtinAttributeType = builtinAttributeDataType;
        // Rebuilds the attribute array immediately, in the same way the element setter does, which
        // keeps the array and the string in step.
        makeBuiltinAttributeTypes();
    }
    
    /** 組み込み属性型の配列を戻します。*/
    public static String[] getBuiltinAttributeTypes() {
        if (builtinAttributeTypes == null)
            makeBuiltinAttributeTypes();
        // Like the element getter, this returns the shared cached array, not a copy.
        return builtinAttributeTypes;
    }
    
    /** 組み込み属性の配列を作成します。*/
    private static void makeBuiltinAttributeTypes() {
        // Trailing commas in the attribute string produce no empty entries, because split drops
        // them.
        builtinAttributeTypes = builtinAttributeType.split(",");
        if (builtinAttributeTypes == null)
            builtinAttributeTypes = new String[0];
    }

}
