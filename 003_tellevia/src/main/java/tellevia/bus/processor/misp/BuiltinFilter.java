/*
 * Rewrites a message's payload as XML. The payload is parsed by a namespace-aware SAX reader,
 * passed through one of two XMLFilterImpl subclasses chosen by the constructor's mode, and
 * serialized into a temporary file that becomes the message's new payload. In one direction, GML
 * Point, LineString and Polygon elements collapse into text such as POINT(1 2) or POLYGON((0 0,1
 * 0,1 1,0 0)), and the GML Multi and member wrappers are dropped. In the other, element text of
 * that form is expanded back into GML elements, grouped under a Multi wrapper when it holds
 * several geometries. Each filter is created for one parse and keeps text and nesting state in
 * fields between SAX callbacks.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * <b>BuiltinFilter</b>
 * 
 * <p>
 * 内蔵フィルタ。指定されたモードによってデータを変換する。変換された結果は次のプロセッサに渡される。
 * 実行されるとペイロードの内容はテンポラリに移され、新しいペイロードとして構成される。
 * </p>
 * 
 * <p>
 * モードはコンストラクタで指定する。
 * </p>
 * 
 * @see tellevia.bus.processor.Processor
 */
public class BuiltinFilter implements Processor {
  private static Log log = LogFactory.getLog(BuiltinFilter.class);
  
  /**
   * Mode values for the constructor; transform picks the XML-to-text filter only for MODE_XML2CSV,
   * so any other int selects the text-to-XML direction.
   */
  public static final int MODE_CSV2XML = 0;
  public static final int MODE_XML2CSV = 1;

  /**
   * Keywords of the geometry text; the text-to-XML side matches them case-insensitively at the
   * start of an element's trimmed text and also splits on them to find several geometries.
   */
  private static final String EXP_SYMBOL_POINT      = "POINT";
  private static final String EXP_SYMBOL_LINESTRING = "LINESTRING";
  private static final String EXP_SYMBOL_POLYGON    = "POLYGON";
  /**
   * In the text form a coordinate pair is separated by a space, as in 1 2, and pairs or rings by a
   * comma.
   */
  private final char EXP_COORD_SEP                 = ' ';
  private final char EXP_POINT_SEP                 = ',';
  private final char EXP_LINEAR_RING_SEP           = ',';
  
  private static final String XML_TAG_POINT                  = "Point";
  private static final String XML_TAG_MULTI_POINT            = "MultiPoint";
  private static final String XML_TAG_POINT_MEMBER           = "pointMember";
  private static final String XML_TAG_POINT_COORD            = "coordinates";
  private static final String XML_TAG_POINT_COORD2           = "coord";
  private static final String XML_TAG_LINESTRING             = "LineString";
  private static final String XML_TAG_LINESTRING_COORD       = "coordinates";
  private static final String XML_TAG_MULTI_LINESTRING       = "MultiLineString";
  private static final String XML_TAG_LINESTRING_MEMBER      = "lineStringMember";
  private static final String XML_TAG_POLYGON                = "Polygon";
  private static final String XML_TAG_POLYGON_OUTER_BOUNDARY = "outerBoundaryIs";
  private static final String XML_TAG_POLYGON_INNER_BOUNDARY = "innerBoundaryIs";
  private static final String XML_TAG_POLYGON_LINEAR_RING    = "LinearRing";
  private static final String XML_TAG_POLYGON_COORD          = "coordinates";
  private static final String XML_TAG_MULTI_POLYGON          = "MultiPolygon";
  private static final String XML_TAG_POLYGON_MEMBER         = "polygonMember";
  
  /**
   * In GML coordinates text a pair is written 1,2 and pairs are separated by a space, the reverse
   * of the text form.
   */
  private final char XML_COORD_SEP = ',';
  private final char XML_POINT_SEP = ' ';
  
  private int filterMode;
  /**
   * Temporary output files are created here; the directory comes from the system.work.path
   * property, ./work when unset, read when each instance is built.
   */
  private File workDir = new File(SystemProps.get("system.work.path", "./work"));
  
  
  /**
   * コンストラクタ。モードを指定して構築する。
   * 
   * @param mode 動作モード。CSVからXMLへ変換する場合は<b>MODE_CSV2XML</b>を、XMLからCSVへ変更する場合は<b>MODE_XML2CSV</b>を指定。
   */
  public BuiltinFilter (int mode) {
    filterMode = mode;
  }

  /**
   * The whole input is converted into a new temporary file before setPayload is called, so when
   * anything fails the message's payload is not replaced.
   */
  public void process(Message message) throws ProcessorException {
    // A null message is rejected before any file is created.
    if (message == null) {
      BuiltinFilterException e = new BuiltinFilterException( "A message is null." );
      e.fillInStackTrace();
      throw e;
    }
    

    // Declared outside the try so the catch block can delete a file created before the failure; it
    // stays null if createTempFile itself fails.
    File workFile = null;
    try {
      // テンポラリファイルを作成。
      workFile = File.createTempFile( BuiltinFilter.class.getName(), ".xml", workDir );

      // ストリームを生成し、ペイロードのストリームに切り替えます。
      // Both streams are closed, and the work file deleted, even when the transform fails.
      try (OutputStream out = new BufferedOutputStream( new FileOutputStream( workFile ) );
           InputStream  in  = new BufferedInputStream( message.getPayload().getInputStream() )) {
        // 変形させます。
        transform( in, out );
      }
      
      // ペイロードを設定します。今回の処理が終わってもテンポラリとして存続します。
      StandardPayload payload = new StandardPayload();
      // The file is attached only after the try-with-resources block has closed the output, so its
      // content is fully written by now.
      payload.attach( workFile );
      message.setPayload( payload );

    } catch (Exception e) {
      // Any exception, including a BuiltinFilterException already raised by transform, is logged
      // and rethrown as a new BuiltinFilterException carrying only its message.
      if (workFile != null) workFile.delete();
      log.error( e.getMessage(), e );
      BuiltinFilterException ex = new BuiltinFilterException( e.getMessage() );
      ex.fillInStackTrace();
      throw ex;
    }

    return;
  }
  
  /**
   * 入力ストリームのデータを変換して出力ストリームへ出力する。
   * 
   * @param in 入力元のデータが格納されたストリーム
   * @param out 変換されたデータの出力先
   * @throws ProcessorException
   */
  protected void transform (InputStream in, OutputStream out) throws ProcessorException {
    // Builds the chain reader, filter, serializer: the filter pulls events from the SAX reader,
    // rewrites them and passes them to the XMLSerializer that writes to out.
    try {
      // パーサを取得しセットする。
      ContentHandler contentHandler = getSerializer( out );
      XMLReader parser = getXMLReader();
      XMLFilter filter;
      
      // 変換するフィルタを選択する。
      if (filterMode == MODE_XML2CSV) {
        // MODE_XML2CSV turns GML elements into geometry text; every other mode value falls through
        // to the text-to-GML filter.
        filter = new BuiltinFilterXml2Csv( parser );

      } else {
        filter = new BuiltinFilterCsv2Xml( parser );
      }
      // Must be set before parse, since both filters return without forwarding anything while
      // getContentHandler is null.
      filter.setContentHandler( contentHandler );

      // InputSourceを作成する
      InputSource inSrc  = new InputSource( in );
      
      // 変換する。
      filter.parse( inSrc );
            
    } catch ( Exception e ) {
      log.error( e.getMessage(), e );
      // The new exception takes the original's message and stack trace; the original object itself
      // appears only in the log entry.
      ProcessorException exception = new BuiltinFilterException( e.getMessage() );
      exception.setStackTrace( e.getStackTrace() );
      throw exception;
    }
  } 
  
  
  // 改行コードを削除する。
  private static String trimCrLf ( String val ){
    // Only CR and LF are removed; spaces and tabs stay. Example: "1,2\r\n" becomes "1,2".
    val = val.replaceAll( "\r", "" );
    val = val.replaceAll( "\n", "" );
    
    return val;
  }
  
  //============================================================
  // FilterXml2Csvクラス
  //============================================================
  /**
   * FilterXml2Csvクラス。
   * XMLをCSVへ変換するフィルタ。
   */
  class BuiltinFilterXml2Csv extends XMLFilterImpl {
    /**
     * Holds only text gathered since the last start or end tag; text that precedes a child's start
     * tag is cleared by that startElement.
     */
    String currTagVal;           // 現在の要素の値。
    String currTrimedTagVal;     // 現在の要素の値（CR LF削除済）
    /**
     * 0 outside a geometry, 1 on the Point, LineString or Polygon element itself; deeper values
     * count every nested element, GML or not.
     */
    private int currTagLevel;    // 要素の階層数
    private String currExpValue; // 要素を置き換える値。

    /**
     * GML local name at each depth of the current geometry, index 0 being the geometry's own name;
     * depths of 8 or more are counted but not stored.
     */
    private String[] tblTag;
    /**
     * Coordinate texts converted in the current geometry; for polygons a value above zero means a
     * ring is already written and the next needs a leading comma.
     */
    private long cntExpNum;      // 変換した値の数
    
    /**
     * FilterXml2Csvクラスのコンストラクタ。
     * 
     * @param parser パーサ。                 
     */
    public BuiltinFilterXml2Csv (XMLReader parser) {
      super( parser );
      
      currTagVal       = "";
      currTrimedTagVal = "";
      currTagLevel     = 0;
      currExpValue     = "";
      tblTag           = new String[8];
      cntExpNum        = 0;
    }
    
    /**
     * Turns one GML pair into the text form by swapping the separator, e.g. 1,2 becomes 1 2.
     */
    private String convertCoordXml2Csv (String coord){
      return coord.replace( XML_COORD_SEP, EXP_COORD_SEP );
    }
    
    /**
     * Leading and trailing white space is trimmed before splitting, so indentation around the list
     * does not produce empty pairs.
     */
    private String convertCoordinatesXml2Csv (String coordinates){
      // Example: "1,2 3,4" becomes "1 2,3 4". Any run of white space separates two coordinates.
      String             coords[] = coordinates.trim().split( "\\s+" );
      
      coordinates = "";

      for (int cnt = 0; cnt < coords.length; cnt++) {
        if (cnt > 0) {
          coordinates += ",";
        }
        
        coordinates += convertCoordXml2Csv( coords[ cnt ].trim() );
      }
      
      return coordinates;
    }

    /**
     * Starts a geometry, descends inside one, or forwards the event; outside a geometry the GML
     * Multi and member wrappers are never forwarded, so several Points under a MultiPoint come out
     * as consecutive POINT(...) texts.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException {
      // 出力先を取得する。
      ContentHandler handler = getContentHandler();

      if ( handler == null) {
        return;
      }

      // Inside a geometry nothing is forwarded; the element only extends the recorded path that
      // endElement inspects.
      if (currTagLevel > 0) {
        // 置き換え対象の要素内の場合。
        // 要素の深さを保持する。
        if (currTagLevel < tblTag.length) {
          // Non-GML elements store an empty string, so a coordinates element from another
          // namespace never matches in endElement.
          tblTag[ currTagLevel ] = ( (namespaceURI.equals( "http://www.opengis.net/gml" ))? localName : "" ); 
        }
        // Depth is counted even beyond the table's size so that matching end tags still bring it
        // back to 0 at the geometry's root.
        currTagLevel++;
        
      } else {
        // 要素の深さが0の場合。
        currExpValue = "";
        
        // Only these three GML names open a geometry; anything else leaves currExpValue empty and
        // is handled as ordinary XML.
        if (namespaceURI.equals( "http://www.opengis.net/gml" )) {
          if (localName.equals( XML_TAG_POINT )) {
            log.debug( "Match XML TAG POINT" );
            currExpValue = EXP_SYMBOL_POINT + "(";
            
          } else if (localName.equals( XML_TAG_LINESTRING )) {
            log.debug( "Match XML TAG LINESTRING" );
            currExpValue = EXP_SYMBOL_LINESTRING + "(";
            
          } else if (localName.equals( XML_TAG_POLYGON )) {
            log.debug( "Match XML TAG POLYGON" );
            currExpValue = EXP_SYMBOL_POLYGON + "(";
          }
        }

        // A non-empty prefix marks a geometry start, e.g. <gml:Polygon> sets tblTag[0] to Polygon,
        // currExpValue to POLYGON( and depth to 1.
        if (currExpValue.length() > 0) {
          // 要素の値に置き換える必要がある場合。
          tblTag[ 0 ]   = localName;
          currTagLevel  = 1;
          cntExpNum     = 0;
          
        } else if (!(   namespaceURI.equals( "http://www.opengis.net/gml" ) 
                     && (   localName.equals( XML_TAG_MULTI_POINT )
                         || localName.equals( XML_TAG_POINT_MEMBER )
                         || localName.equals( XML_TAG_MULTI_LINESTRING )
                         || localName.equals( XML_TAG_LINESTRING_MEMBER )
                         || localName.equals( XML_TAG_MULTI_POLYGON )
                         || localName.equals( XML_TAG_POLYGON_MEMBER ) ) )) {
          // 置き換えが不要なタグが来た場合の処理。
          handler.startElement( namespaceURI, localName, qName, atts );
        }
      }
      
      // Text collected so far precedes this child and is discarded.
      currTagVal       = "";
      currTrimedTagVal = "" ;
    }
    
    /**
     * SAX may deliver one text node in several calls, so the pieces are appended rather than
     * replaced.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
      // 文字列を保持する。
      String text          = new String( ch, start, length );
      currTagVal          += text;
      currTrimedTagVal    += trimCrLf( text );
    }
        
    /**
     * Builds the geometry text while inside a geometry, writes it when the geometry's root closes,
     * and otherwise forwards text and end tags of ordinary elements.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
      // 出力先を取得する。
      ContentHandler handler = getContentHandler();
      
      if (handler == null) {
        return;
      }

      // Depth above 1 means a descendant of the geometry root is closing; only its CR/LF-free text
      // is examined, and text of only spaces still passes the length check.
      if (currTagLevel > 1) {
        // 要素の深さが2階層以上の場合。要素内にいる場合。
        if (currTrimedTagVal.length() > 0) {
          // A Point's coordinate text replaces rather than appends, e.g.
          // <gml:coordinates>1,2</gml:coordinates> gives POINT(1 2; the closing parenthesis is
          // added when the Point ends.
          if (tblTag[0].equals( XML_TAG_POINT ) && (tblTag[1].equals( XML_TAG_POINT_COORD ) || tblTag[1].equals( XML_TAG_POINT_COORD2 ))) {
            this.currExpValue  = EXP_SYMBOL_POINT + "(" + convertCoordXml2Csv( currTrimedTagVal );
            cntExpNum ++;
            
          } else if (tblTag[0].equals( XML_TAG_LINESTRING ) && tblTag[1].equals( XML_TAG_LINESTRING_COORD )) {
            this.currExpValue  = EXP_SYMBOL_LINESTRING + "(" + convertCoordinatesXml2Csv( currTrimedTagVal );
            cntExpNum ++;
            
          } else if (tblTag[0].equals( XML_TAG_POLYGON ) 
              && (tblTag[1].equals( XML_TAG_POLYGON_OUTER_BOUNDARY ) || tblTag[1].equals( XML_TAG_POLYGON_INNER_BOUNDARY ))
              && tblTag[2].equals( XML_TAG_POLYGON_LINEAR_RING ) && tblTag[3].equals( XML_TAG_POLYGON_COORD )) {
            // Rings are joined in document order, outer or inner alike. Example: outer 0,0 1,0 1,1
            // 0,0 then inner 2,2 3,2 2,2 build POLYGON((0 0,1 0,1 1,0 0),(2 2,3 2,2 2).
            if (cntExpNum > 0) {
              currExpValue += EXP_LINEAR_RING_SEP;
            }
            this.currExpValue += "(" + convertCoordinatesXml2Csv( currTrimedTagVal ) + ")";
            cntExpNum ++;
          }
        }
      } else {
        // 要素外の場合。
        // 要素内のデータを書き込む。
        if (currTagVal.length() > 0) {
          // Reached at depth 0 and also at depth 1, the geometry root itself; the raw text, CR and
          // LF included, is written.
          char ch[] = new char[ currTagVal.length() ];
          currTagVal.getChars( 0, currTagVal.length(), ch, 0 );
          handler.characters( ch, 0, currTagVal.length() );
        }
      }

      // 要素の深さが0より大きい場合は、階層を戻す。
      if (currTagLevel > 0) {
        // Leaving an element clears its slot so a later sibling at that depth starts from an empty
        // name.
        currTagLevel--;
        if (currTagLevel < tblTag.length) {
          tblTag[ currTagLevel ] = "";
        }

        // Back at depth 0 the geometry root has closed: the text gets its closing parenthesis and
        // is written as character data in place of the GML elements, whose end tag is not
        // forwarded.
        if (currTagLevel == 0) {
          // 置き換えた値を書き込む。
          currExpValue += ")";
          char[] chrData = currExpValue.toCharArray();
          handler.characters( chrData, 0, chrData.length );
        }
        
      } else {
        // 処理すべき要素の境界外の場合の処理。
        if (!(   namespaceURI.equals( "http://www.opengis.net/gml" )
              && (   localName.equals( XML_TAG_MULTI_POINT )
                  || localName.equals( XML_TAG_POINT_MEMBER )
                  || localName.equals( XML_TAG_MULTI_LINESTRING )
                  || localName.equals( XML_TAG_LINESTRING_MEMBER )
                  || localName.equals( XML_TAG_MULTI_POLYGON )
                  || localName.equals( XML_TAG_POLYGON_MEMBER ) ) )) {
          // 除去すべき要素以外の場合の終点のイベントを書き込む。
          handler.endElement( namespaceURI, localName, qName );
        }
      }
      
      // Cleared so text after this end tag is collected fresh for the parent.
      currTagVal       = "";
      currTrimedTagVal = "";
    }
  }
  
  
  
  //============================================================
  // BuiltinFilterCsv2Xmlクラス
  //============================================================
  /**
   * BuiltinFilterCsv2Xmlクラス。
   * CSVをXMLへ変換するフィルタ。
   */
  class BuiltinFilterCsv2Xml extends XMLFilterImpl {
    /**
     * States of the GML namespace binding in the input: none seen, bound to the prefix gml, or
     * bound to another prefix kept in currPrefixName.
     */
    private int MODE_NONE         = 0;
    private int MODE_SAME_NS_PREFIX = 1;
    private int MODE_SAME_PREFIX  = 2;
    
    /**
     * While not MODE_NONE the input already declares the GML namespace, so generated elements are
     * written without declaring it again.
     */
    int currPrefixMode;
    String currPrefixName;
    String currTagVal;           // 現在の要素の値。
    String currTrimedTagVal;     // 現在の要素の値（CR LF削除済）

    /**
     * BuiltinFilterCsv2Xmlクラスのコンストラクタ。
     * 
     * @param parser パーサ。                 
     */
    public BuiltinFilterCsv2Xml (XMLReader parser) {
      super( parser );
      
      currPrefixMode = MODE_NONE;
      currPrefixName = "";
      currTagVal = "";
      currTrimedTagVal = "";
    }
    
    /**
     * Turns one text pair into GML form, e.g. 1 2 becomes 1,2.
     */
    private String convertCoordCsv2Xml (String coord){
      return coord.replace( EXP_COORD_SEP, XML_COORD_SEP );
    }
    
    /**
     * Example: "1 2, 3 4" gives "1,2 3,4"; each comma-separated pair is trimmed before the space
     * inside it becomes a comma.
     */
    private String convertCoordinatesCsv2Xml (String coordinates){
      String coords[] = coordinates.split( "," );

      coordinates = "";
      
      for (int cnt = 0; cnt < coords.length; cnt++) {
        if (cnt > 0) {
          coordinates += " ";
        }
        
        coordinates += convertCoordCsv2Xml( coords[cnt].trim() );
      }
      return coordinates;
    }
    
    /**
     * Records only the first binding of the GML namespace seen while no binding is active. The
     * input's prefix mappings are forwarded to the serializer.
     */
    public void startPrefixMapping(String prefix, String namespace) throws SAXException {
      super.startPrefixMapping( prefix, namespace );
      if (currPrefixMode == MODE_NONE) {
        if (namespace.equals( "http://www.opengis.net/gml" )) {
          if (prefix.equals( "gml" )) {
            currPrefixMode = MODE_SAME_NS_PREFIX;
          } else {
            currPrefixMode = MODE_SAME_PREFIX;
            currPrefixName = prefix;
          }
        }
      }
    }
    
    /**
     * Returns to MODE_NONE only when the recorded prefix goes out of scope; other prefixes ending
     * leave the state alone.
     */
    public void endPrefixMapping(String prefix) throws SAXException {
      super.endPrefixMapping( prefix );
      if (currPrefixMode == MODE_SAME_NS_PREFIX) {
        if (prefix.equals( "gml" )) {
          currPrefixMode = MODE_NONE;
        }
      } else if (currPrefixMode == MODE_SAME_PREFIX) {
        if (prefix.equals( currPrefixName )) {
          currPrefixMode = MODE_NONE;
        } 
      }
    }

    /**
     * Ordinary elements are forwarded as they come; geometry expansion happens only at end tags.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException {
      // 出力先を取得する。
      ContentHandler handler = getContentHandler();

      if ( handler == null) {
        return;
      }

      currTagVal = "";
      currTrimedTagVal = "";
      
      // A qualified name with the prefix __tns__ is forwarded without a prefix; the namespace URI
      // is passed on unchanged.
      if (qName.equals( "__tns__:" + localName )) {
        handler.startElement( namespaceURI, localName, localName, atts );
      } else {
        handler.startElement( namespaceURI, localName, qName, atts );
      }
      
      return;
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException {
      // 文字列を保持する。
      String text = new String( ch, start, length );
      currTagVal += text;
      currTrimedTagVal += trimCrLf( text );
    }
        
    /**
     * Decides at each end tag whether the element's text is a geometry; generated elements are
     * emitted before this end tag, so they become children in place of the text.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
      boolean expDetected = false;
      
      // 出力先を取得する。
      ContentHandler handler = getContentHandler();
      
      if (handler == null) {
        return;
      }

      // Surrounding spaces are removed so POINT(...) with indentation around it still matches the
      // anchored patterns.
      currTrimedTagVal = currTrimedTagVal.trim();

      // 要素内のコンテンツを判定する。

      // POINTの場合。
      Pattern pattern = Pattern.compile(    "^" + EXP_SYMBOL_POINT + "\\((.*)\\)$"
                                          , Pattern.CASE_INSENSITIVE
                                          );
      // Needs the keyword at the very start and ) at the very end, any case; the greedy group
      // keeps inner parentheses, so POINT(1 2) POINT(3 4) yields 1 2) POINT(3 4.
      Matcher matcher = pattern.matcher( currTrimedTagVal );
      
      if (matcher.find()) {
        // イベントを連鎖させて<Point>の要素を連続的に生成する。
        expDetected = true;
        // Parentheses are restored so handlePoint sees (1 2) POINT(3 4) and can split it per
        // geometry.
        handlePoint( handler, "(" + matcher.group(1) + ")" );
      }
      
      // LINESTRINGの場合。
      pattern = Pattern.compile(    "^" + EXP_SYMBOL_LINESTRING + "\\((.*)\\)$"
                                  , Pattern.CASE_INSENSITIVE
                                  );
      matcher = pattern.matcher( currTrimedTagVal );
      
      if (matcher.find()) {
        // イベントを連鎖させて<LineString>の要素を連続的に生成する。
        expDetected = true;
        handleLineString( handler, "(" + matcher.group(1) + ")" );
      }
      
      // POLYGONの場合。
      pattern = Pattern.compile(    "^" + EXP_SYMBOL_POLYGON + "\\((.*)\\)$"
                                  , Pattern.CASE_INSENSITIVE
                                  );
      matcher = pattern.matcher( currTrimedTagVal );

      if (matcher.find()) {
        // イベントを連鎖させて<Polygon>の要素を連続的に生成する。
        expDetected = true;
        handlePolygon( handler, "(" + matcher.group(1) + ")" );
      }
      
      
      // Text matching a pattern is dropped and replaced by the generated elements; other text is
      // copied through unchanged.
      if (!expDetected) {
        // 要素内のデータを書き込む。
        if (currTagVal.length() > 0) {
          char ch[] = new char[ currTagVal.length() ];
          currTagVal.getChars( 0, currTagVal.length(), ch, 0 );
          handler.characters( ch, 0, currTagVal.length() );
        }
      }

      if (qName.equals( "__tns__:" + localName )) {
        handler.endElement( namespaceURI, localName, localName );
      } else {
        handler.endElement( namespaceURI, localName, qName );
      }

      currTagVal       = "";
      currTrimedTagVal = "";
    }
    
    /**
     * The data is upper-cased and split on the keyword; two or more pieces wrap all the Points in
     * one MultiPoint and a single pointMember.
     */
    private void handlePoint (ContentHandler handler, String data) throws SAXException {
      log.debug( "Match EXP SYMBOL POINT:" + data );
      String datas[] = data.toUpperCase().split( EXP_SYMBOL_POINT );
      
      // Example: (1 2) POINT(3 4) splits into "(1 2) " and "(3 4)", so the wrapper opens once here
      // and closes after the loop.
      if (datas.length > 1) {
        // 複数のポイント。
        handler.startElement( "http://www.opengis.net/gml", XML_TAG_MULTI_POINT
                            , "", new AttributesImpl() );
        handler.startElement( "http://www.opengis.net/gml", XML_TAG_POINT_MEMBER
                            , "", new AttributesImpl() );
      }
      
      for (int cnt = 0; cnt < datas.length; cnt++) {
        data = datas[ cnt ].trim();
        
        Pattern pattern = Pattern.compile(    "^\\((.*)\\)$"
                                            , Pattern.CASE_INSENSITIVE
                                            );
        Matcher matcher = pattern.matcher( data );
        
        // A piece not enclosed in parentheses after trimming produces no output, e.g. "(1 2),"
        // when pieces were joined by a comma.
        if (matcher.find()) {
          data = matcher.group(1);
          
          // The gml prefix is declared around each generated Point only when the input has not
          // bound the GML namespace itself.
          if (currPrefixMode == MODE_NONE) {
            handler.startPrefixMapping( "gml", "http://www.opengis.net/gml" );
          }

          handler.startElement( "http://www.opengis.net/gml", XML_TAG_POINT
                              , "", new AttributesImpl() );
          handler.startElement( "http://www.opengis.net/gml", XML_TAG_POINT_COORD
                              , "", new AttributesImpl() );
          
          data = convertCoordCsv2Xml( data );

          char[] chrData = data.toCharArray();
          handler.characters( chrData, 0, chrData.length );
          
          handler.endElement( "http://www.opengis.net/gml", XML_TAG_POINT_COORD
                            , "" );
          handler.endElement( "http://www.opengis.net/gml", XML_TAG_POINT
                            , "" );
          
          if (currPrefixMode == MODE_NONE) {
            handler.endPrefixMapping( "gml" );
          }
        }
      }
      
      if (datas.length > 1) {
        handler.endElement( "http://www.opengis.net/gml", XML_TAG_POINT_MEMBER
                            , "" );
        handler.endElement( "http://www.opengis.net/gml", XML_TAG_MULTI_POINT
                            , "" );
      }

      return;
    }
    
    /**
     * Same structure as handlePoint, using LineString, coordinates and the MultiLineString and
     * lineStringMember wrappers.
     */
    private void handleLineString (ContentHandler handler, String data) throws SAXException {
      log.debug( "Match EXP SYMBOL LINESTRING:" + data );
      String datas[] = data.toUpperCase().split( EXP_SYMBOL_LINESTRING );
      
      if (datas.length > 1) {
        // 複数のラインストリング。
        handler.startElement( "http://www.opengis.net/gml", XML_TAG_MULTI_LINESTRING
                            , "", new AttributesImpl() );
        handler.startElement( "http://www.opengis.net/gml", XML_TAG_LINESTRING_MEMBER
                            , "", new AttributesImpl() );
      }
      
      for (int cnt = 0; cnt < datas.length; cnt++) {
        data = datas[ cnt ].trim();
        
        Pattern pattern = Pattern.compile(    "^\\((.*)\\)$"
                                            , Pattern.CASE_INSENSITIVE
                                            );
        Matcher matcher = pattern.matcher( data );
        
        if (matcher.find()) {
          data = matcher.group(1);
          
          if (currPrefixMode == MODE_NONE) {
            handler.startPrefixMapping( "gml", "http://www.opengis.net/gml" );
          }

          handler.startElement( "http://www.opengis.net/gml", XML_TAG_LINESTRING
                              , "", new AttributesImpl() );
          handler.startElement( "http://www.opengis.net/gml", XML_TAG_LINESTRING_COORD
                              , "", new AttributesImpl() );
          
          // Example: 1 2,3 4 becomes 1,2 3,4.
          data = convertCoordinatesCsv2Xml( data );

          char[] chrData = data.toCharArray();
          handler.characters( chrData, 0, chrData.length );
          
          handler.endElement( "http://www.opengis.net/gml", XML_TAG_LINESTRING_COORD
                            , "" );
          handler.endElement( "http://www.opengis.net/gml", XML_TAG_LINESTRING
                            , "" );

          if (currPrefixMode == MODE_NONE) {
            handler.endPrefixMapping( "gml" );
          }
        }
      }
      
      if (datas.length > 1) {
        handler.endElement( "http://www.opengis.net/gml", XML_TAG_LINESTRING_MEMBER
                            , "" );
        handler.endElement( "http://www.opengis.net/gml", XML_TAG_MULTI_LINESTRING
                            , "" );
      }

      return;
    }
   
    /**
     * Splits into polygons as handlePoint does, then splits each polygon body into rings: the
     * first becomes outerBoundaryIs, the rest innerBoundaryIs, each wrapped in LinearRing and
     * coordinates.
     */
    private void handlePolygon (ContentHandler handler, String data) throws SAXException {
      log.debug( "Match EXP SYMBOL POLYGON:" + data );
      String datas[] = data.toUpperCase().split( EXP_SYMBOL_POLYGON );
      
      if (datas.length > 1) {
        // 複数のポリゴン。
        handler.startElement( "http://www.opengis.net/gml", XML_TAG_MULTI_POLYGON
                            , "", new AttributesImpl() );
        handler.startElement( "http://www.opengis.net/gml", XML_TAG_POLYGON_MEMBER
                            , "", new AttributesImpl() );
      }
      
      for (int cnt = 0; cnt < datas.length; cnt++) {
        data = datas[ cnt ].trim();
        
        Pattern pattern = Pattern.compile(    "^\\((.*)\\)$"
                                            , Pattern.CASE_INSENSITIVE
                                            );
        Matcher matcher = pattern.matcher( data );
        
        if (matcher.find()) {
          data = matcher.group(1);
          
          if (currPrefixMode == MODE_NONE) {
            handler.startPrefixMapping( "gml", "http://www.opengis.net/gml" );
          }

          // One Polygon element per piece, however many rings it holds.
          handler.startElement( "http://www.opengis.net/gml", XML_TAG_POLYGON
                              , "", new AttributesImpl() );

          // Splits at each ) and any commas right after it. Example: (0 0,1 0,1 1,0 0),(2 2,3 2,2
          // 2) gives "(0 0,1 0,1 1,0 0" and "(2 2,3 2,2 2"; the trailing empty piece is dropped by
          // split.
          pattern = Pattern.compile(    "\\),*"
                                      , Pattern.CASE_INSENSITIVE
                                      );
          String[] boundarys = pattern.split( data );

          for (int cntj = 0; cntj < boundarys.length; cntj++) {
            data = boundarys[ cntj ].trim();
            
            // Empty pieces are skipped; substring(1) then removes the ring's opening parenthesis.
            if (data.length() >= 1) {
              data = data.substring( 1 );
              data = convertCoordinatesCsv2Xml( data );

              // Position alone decides the boundary type: only the first ring is outer.
              String boundary = (cntj == 0) ?  XML_TAG_POLYGON_OUTER_BOUNDARY : XML_TAG_POLYGON_INNER_BOUNDARY;

              handler.startElement( "http://www.opengis.net/gml", boundary
                                  , "", new AttributesImpl() );
              handler.startElement( "http://www.opengis.net/gml", XML_TAG_POLYGON_LINEAR_RING
                                  , "", new AttributesImpl() );
              handler.startElement( "http://www.opengis.net/gml", XML_TAG_POLYGON_COORD
                                  , "", new AttributesImpl() );

              char[] chrData = data.toCharArray();
              handler.characters( chrData, 0, chrData.length );

              handler.endElement( "http://www.opengis.net/gml", XML_TAG_POLYGON_COORD
                                  , "" );
              handler.endElement( "http://www.opengis.net/gml", XML_TAG_POLYGON_LINEAR_RING
                                  , "" );
              handler.endElement( "http://www.opengis.net/gml", boundary
                                  , "" );
            }
          }
          
          handler.endElement( "http://www.opengis.net/gml", XML_TAG_POLYGON
                              , "" );

          if (currPrefixMode == MODE_NONE) {
            handler.endPrefixMapping( "gml" );
          }
        }
      }
      
      if (datas.length > 1) {
        handler.endElement( "http://www.opengis.net/gml", XML_TAG_POLYGON_MEMBER
                            , "" );
        handler.endElement( "http://www.opengis.net/gml", XML_TAG_MULTI_POLYGON
                            , "" );
      }

      return;
    }
  }
  
  //============================================================
  // 一般的なXML関係
  //============================================================
  /**
   * XMLReaderを取得する。
   * 
   * @return XMLReader。
   * @throws ParserConfigurationException
   * @throws SAXException
   */
  private XMLReader getXMLReader ()
  throws ParserConfigurationException, SAXException {
    // A new factory and reader on each call, so every transform parses with its own parser.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Needed because both filters compare namespace URIs and local names, which a reader without
    // namespace support may leave empty.
    factory.setFeature( "http://xml.org/sax/features/namespaces", true );
    // 外部エンティティを読み込まない。
    factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

    SAXParser    parser    = factory.newSAXParser();
    XMLReader    xmlReader = parser.getXMLReader();
    xmlReader.setFeature( "http://xml.org/sax/features/namespaces", true ); 

    return xmlReader;
  }
  
  /**
   * シリアライザを取得する。
   * 
   * @param out 出力先のOutputStream。
   * @return XMLSerializer。
   */
  private XMLSerializer getSerializer (OutputStream out) {
    OutputFormat formatter = new OutputFormat();
    // Keeps whitespace in character data as it arrives instead of letting the serializer reformat
    // it.
    formatter.setPreserveSpace( true );

    XMLSerializer serializer = new XMLSerializer( out, formatter );
    return serializer;
  }

}
