package tellevia.bus.processor.csv;

/**
 * スキーマ標準の固定プロパティを定義します。
 */
public class Const {
    /** GML3プレフィクスです。*/
    public static final String NS_GML_PRE = "gml";
    /** GML3のURIです。*/
    public static final String NS_GML_URI = "http://www.opengis.net/gml";
    /** Schemaプレフィクスです。*/
    public static final String NS_XSD_PRE = "xsd";
    /** SchemaのURIです。*/
    public static final String NS_XSD_URI = "http://www.w3.org/2001/XMLSchema";
    /** MISPプレフィクスです。*/
    public static final String NS_MISP_PRE = "misp";
    /** MISPのURIです。*/
    public static final String NS_MISP_URI = "http://www.infosharp.org/misp";
    /** CSVXのURIです。*/
    public static final String NS_CSVX_URI = "http://www.vendor.example/tellevia/csvx";
    /** CSVXプレフィクスです。*/
    public static final String NS_CSVX_PRE = "csvx";
    /** xlinkプレフィクスです。*/
    public static final String NS_XLINK_PRE = "xlink";
    /** xlinkのURIです。*/
    public static final String NS_XLINK_URI = "http://www.w3.org/1999/xlink";
    /** xmlnamespaceプレフィクスです。*/
    public static final String NS_XMLNS_PRE = "xmlns";
    /** WFSプレフィクスです。*/
    public static final String NS_WFS_PRE = "WFS";
    /** WFSのURIです。*/
    public static final String NS_WFS_URI = "http://www.opengis.net/wfs";
    /** XSLプレフィクスです。*/
    public static final String NS_XSL_PRE = "xsl";
    /** XSLのURIです。*/
    public static final String NS_XSL_URI = "http://www.w3.org/1999/XSL/Transform";
    /** CsvXmlプレフィクスです。*/
    public static final String NS_CX_PRE = "cx";
    /** CsvXmlのURIです。*/
    public static final String NS_CX_URI = "http://staff.research.example/standard/2005/CsvXml";
    /** ターゲットNameSpaceのプレフィクスです。*/
    public static final String NS_TNS_PRE = "__tns__";
    /** SAX Name Space URIです。*/
    public static final String SAX_NS_URI = "http://xml.org/sax/features/namespaces";
    /** SAX Name Space prefix URIです。*/
    public static final String SAX_PRE_URI = "http://xml.org/sax/features/namespace-prefixes";
    /** SAX LexicalHandler URIです。*/
    public static final String SAX_HANDLER_URI = "http://xml.org/sax/properties/lexical-handler";
    /** Java プロパティファイルのDTDです。*/
    public static final String DTD_URI = "http://java.sun.com/dtd/properties.dtd";
}
