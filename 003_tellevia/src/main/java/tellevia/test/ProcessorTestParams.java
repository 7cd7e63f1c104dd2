/*
 * Holds fixed test data for the processor tests as public static two-dimensional String arrays,
 * with one array per processor. Each row is one test case shaped as a String[], like the argument
 * of ProcessorTester.test. The first column is an input file, followed by an expected-result file
 * and, for some processors, extra settings such as a namespace, a target name or a column
 * separator. Every path is relative and begins with ./testdata/processor/, so the files resolve
 * only when the process runs from the directory that contains testdata. The class has no methods;
 * the arrays are read directly.
 */
package tellevia.test;

/**
 * 標準Processorのテスト用パラメータ定義.<br>
 * 各フィールドは、テストを実施するパラメータの２次元配列。<br>
 */
public class ProcessorTestParams {

  /**
   * Five cases for the built-in CSV-to-XML processor. Each row is {input XML, expected result
   * XML}, and the test numbers 1 to 5 match across both columns.
   */
  public static String[][] csv2xmlParamsList =
    {
      {
        "./testdata/processor/builtin_csv2xml/test1_input.xml",
        "./testdata/processor/builtin_csv2xml/test1_result.xml",
      },
      {
        "./testdata/processor/builtin_csv2xml/test2_input.xml",
        "./testdata/processor/builtin_csv2xml/test2_result.xml",
      },
      {
        "./testdata/processor/builtin_csv2xml/test3_input.xml",
        "./testdata/processor/builtin_csv2xml/test3_result.xml",
      },
      {
        "./testdata/processor/builtin_csv2xml/test4_input.xml",
        "./testdata/processor/builtin_csv2xml/test4_result.xml",
      },
      {
        "./testdata/processor/builtin_csv2xml/test5_input.xml",
        "./testdata/processor/builtin_csv2xml/test5_result.xml",
      },
    };

  /**
   * Four cases for the built-in XML-to-CSV processor, in the same two-column layout. Despite the
   * direction, both the input and the expected result are .xml files.
   */
  public static String[][] xml2csvParamsList =
    {
      {
        "./testdata/processor/builtin_xml2csv/test1_input.xml",
        "./testdata/processor/builtin_xml2csv/test1_result.xml",
      },
      {
        "./testdata/processor/builtin_xml2csv/test2_input.xml",
        "./testdata/processor/builtin_xml2csv/test2_result.xml",
      },
      {
        "./testdata/processor/builtin_xml2csv/test3_input.xml",
        "./testdata/processor/builtin_xml2csv/test3_result.xml",
      },
      {
        "./testdata/processor/builtin_xml2csv/test4_input.xml",
        "./testdata/processor/builtin_xml2csv/test4_result.xml",
      },
    };

  /**
   * Seven tag-sorting cases with four columns: input, expected result, target namespace URI and
   * target element name. The first row leaves both settings empty, and the second sets only the
   * target. Rows three to six pair a namespace with target or target1. The last row reuses the
   * test4 input and result files with no namespace and the target Insert, so that pair of files is
   * checked under two different settings.
   */
  public static String[][] sorttagParamsList =
    {
      {
        "./testdata/processor/sorttag/test1_input.xml",
        "./testdata/processor/sorttag/test1_result.xml",
        "",                                 // target name space
        "",                                 // target
      },
      {
        "./testdata/processor/sorttag/test2_input.xml",
        "./testdata/processor/sorttag/test2_result.xml",
        "",                                              // target name space
        "target",                                        // target
      },
      {
        "./testdata/processor/sorttag/test3_input.xml",
        "./testdata/processor/sorttag/test3_result.xml",
        "http://target/ns1",                // target name space
        "target",                           // target
      },
      {
        "./testdata/processor/sorttag/test4_input.xml",
        "./testdata/processor/sorttag/test4_result.xml",
        "http://target/ns1",                // target name space
        "target1",                          // target
      },
      {
        "./testdata/processor/sorttag/test5_input.xml",
        "./testdata/processor/sorttag/test5_result.xml",
        "http://target/ns",                    // target name space
        "target",                           // target
      },
      {
        "./testdata/processor/sorttag/test6_input.xml",
        "./testdata/processor/sorttag/test6_result.xml",
        "http://target/ns",                    // target name space
        "target1",                          // target
      },
      {
        "./testdata/processor/sorttag/test4_input.xml",
        "./testdata/processor/sorttag/test4_result.xml",
        "",                          // target name space
        "Insert",                           // target
      },
    };

  /**
   * Seven XPath cases in the same four-column layout as the sort-tag list, except that the
   * expected results are .txt files. The first two rows both leave namespace and target empty and
   * differ only in their files. The last two rows share one namespace and the element name target.
   */
  public static String[][] xpathParamsList =
    {
      {
        "./testdata/processor/xpath/test1_input.xml",
        "./testdata/processor/xpath/test1_result.txt",
        "",                                 // target name space
        "",                                 // target
      },
      {
        "./testdata/processor/xpath/test2_input.xml",
        "./testdata/processor/xpath/test2_result.txt",
        "",                                              // target name space
        "",                                             // target
      },
      {
        "./testdata/processor/xpath/test3_input.xml",
        "./testdata/processor/xpath/test3_result.txt",
        "",                                 // target name space
        "target",                                   // target
      },
      {
        "./testdata/processor/xpath/test4_input.xml",
        "./testdata/processor/xpath/test4_result.txt",
        "http://target/ns1",                // target name space
        "target",                           // target
      },
      {
        "./testdata/processor/xpath/test5_input.xml",
        "./testdata/processor/xpath/test5_result.txt",
        "http://target/ns1",                // target name space
        "target1",                          // target
      },
      {
        "./testdata/processor/xpath/test6_input.xml",
        "./testdata/processor/xpath/test6_result.txt",
        "http://target/ns",                    // target name space
        "target",                           // target
      },
      {
        "./testdata/processor/xpath/test7_input.xml",
        "./testdata/processor/xpath/test7_result.txt",
        "http://target/ns",                    // target name space
        "target",                           // target
      },
    };
  
 /**
  * One XSLT case with three columns: the input XML, the stylesheet to apply, and the expected
  * result XML.
  */
 public static String[][] xsltParamsList =
    {
      {
        "./testdata/processor/xslt/test1_input.xml",
        "./testdata/processor/xslt/test1_input.xslt",
        "./testdata/processor/xslt/test1_result.xml",
      },
    };

 /**
  * One CSV reader case, pairing a .csv input with an expected .xml result.
  */
 public static String[][] csvreaderParamsList =
   {
     {
       "./testdata/processor/csvreader/test1_input.csv",
       "./testdata/processor/csvreader/test1_result.xml",
     },
   };

 /**
  * One CSV writer case, the reverse of the reader list: an .xml input paired with an expected .csv
  * result.
  */
 public static String[][] csvwriterParamsList =
   {
     {
       "./testdata/processor/csvwriter/test1_input.xml",
       "./testdata/processor/csvwriter/test1_result.csv",
     },
   };

  /**
   * Four CSV schema reader cases. The third column holds the column separator, which is a comma in
   * every row, and the expected results are XML.
   */
  public static String[][] csvsSchemaReaderParamsList =
    {
      {
        "./testdata/processor/csvschemareader/test1_input.csv",
        "./testdata/processor/csvschemareader/test1_result.xml",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/test2_input.csv",
        "./testdata/processor/csvschemareader/test2_result.xml",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/test3_input.csv",
        "./testdata/processor/csvschemareader/test3_result.xml",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/test4_input.csv",
        "./testdata/processor/csvschemareader/test4_result.xml",
        ",",    // カラム区切り
      },
    };

  /**
   * Twenty-two error cases for the CSV schema reader, error1 through error22. In every row the
   * second column is an empty string, so no expected result file is named. The separator column
   * keeps the same comma, so the rows stay as wide as those in the success list.
   */
  public static String[][] csvsSchemaReaderErrorParamsList =
    {
      {
        "./testdata/processor/csvschemareader/error1_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error2_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error3_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error4_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error5_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error6_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error7_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error8_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error9_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error10_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error11_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error12_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error13_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error14_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error15_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error16_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error17_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error18_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error19_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error20_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error21_input.csv",
        "",
        ",",    // カラム区切り
      },
      {
        "./testdata/processor/csvschemareader/error22_input.csv",
        "",
        ",",    // カラム区切り
      },
    };

  /**
   * Four feature-type filter cases, each pairing an input XML file with an expected .txt result.
   */
  public static String[][] featureTypeFilterParamsList =
    {
      {
        "./testdata/processor/featuretype/test1_input.xml",
        "./testdata/processor/featuretype/test1_result.txt",  // 一致するElement(String)のリスト
      },
      {
        "./testdata/processor/featuretype/test2_input.xml",
        "./testdata/processor/featuretype/test2_result.txt",  // 一致するElement(String)のリスト
      },
      {
        "./testdata/processor/featuretype/test3_input.xml",
        "./testdata/processor/featuretype/test3_result.txt",  // 一致するElement(String)のリスト
      },
      {
        "./testdata/processor/featuretype/test4_input.xml",
        "./testdata/processor/featuretype/test4_result.txt",  // 一致するElement(String)のリスト
      },
    };

}
