/*
 * Runs table-driven tests of message processors. Each test method hands one row list from
 * ProcessorTestParams and one inner tester to doTest or doTestError, which call the tester once
 * per row. Every tester loads the file named in the row into a StandardPayload and attaches it to
 * a new StandardMessage. It adds the processor under test, plus a ConsoleWriter when
 * viewResultOnConsole is set, calls send, and compares the resulting payload stream with an
 * expected file through testutil.isSameFile. The inherited flags testSuccess, testError and
 * testException decide whether a mismatch, an exception or a pass fails the JUnit test, and
 * doTestError sets them so that each row is expected not to pass.
 */
package tellevia.test;

import application.startup.SystemProps;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.ConsoleWriter;
import tellevia.bus.processor.csv.CSVFileReader;
import tellevia.bus.processor.csv.CSVFileWriter;
import tellevia.bus.processor.csv.CSVSchemaReader;
import tellevia.bus.processor.misp.BuiltinFilter;
import tellevia.bus.processor.misp.FeatureTypeFilter;
import tellevia.bus.processor.misp.SortTagFilter;
import tellevia.bus.processor.misp.XpathFilter;
import tellevia.bus.processor.xslt.XslTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * JUnit 3 test case: each public method whose name starts with test is run on its own, with setUp
 * called before it.
 */
public class ProcessorTest extends TestCase {
	/**
	 * When true, each tester appends a ConsoleWriter to the processor list after the processor
	 * under test. It is false here, so no tester adds one.
	 */
	private boolean viewResultOnConsole = false;


	/**
	 * Runs before every test method, so system properties are loaded before any processor is built
	 * or any payload is read.
	 */
	protected void setUp() throws Exception {
		SystemProps.loadSystemProperties();
	}
	/**
	 * Calls tester.test on each row in order and stops at the first row that returns false, so
	 * later rows are skipped once one fails. A row with an empty expected path returns true
	 * without any comparison. JUnit assertion failures are Errors rather than Exceptions, so a
	 * failure raised inside a tester passes through this catch and ends the test directly.
	 */
	private void doTest(String testParamsList[][] , ProcessorTester tester) {
	    try {
	        for (int cnt=0;cnt<testParamsList.length;cnt++) {
	        	if (tester.test(testParamsList[cnt])==false)
	        		break;
	    		// Pauses 100 milliseconds between rows. An InterruptedException from the sleep
	    		// lands in the catch below and fails the test.
	    		Thread.sleep(100);
	        }
	    } catch (Exception e){
	        // Reached only by Exceptions that escape the loop, since every tester body catches its
	        // own Exceptions.
	        e.printStackTrace();
	        Assert.fail("doTest exception");
	    }
	}
	/**
	 * Runs every row in negative mode: mismatches and exceptions are tolerated, but a row that
	 * passes fails the test. Unlike doTest, it ignores the return value, so all rows run even when
	 * one returns false. The flags stay set on the tester object after the loop.
	 */
	private void doTestError(String testParamsList[][] , ProcessorTester tester) {
	    try {
	    	// testSuccess false turns a passing row into a failure, testError true makes a
	    	// mismatch only leave rc false, and testException true reduces an exception to a
	    	// printed message. Together they mean each row must either throw or produce output
	    	// that differs from its expected file.
	    	tester.testSuccess = false;
	    	tester.testError   = true;
	    	tester.testException = true;
	        for (int cnt=0;cnt<testParamsList.length;cnt++) {
	        	tester.test(testParamsList[cnt]);
	    		Thread.sleep(100);
	        }
	    } catch (Exception e){
	        e.printStackTrace();
	        Assert.fail("doTest exception");
	    }
	}
    /**
     *  csv2xmlのテスト
     */
	
    public void testBuiltinCsv2Xml() {
	    // Rows hold two entries: the input file path and the expected output path. The expected
	    // path may be empty to skip the comparison.
	    doTest(ProcessorTestParams.csv2xmlParamsList,new BuiltinCsv2XmlTester());
	}
   /**
    * Loads the input file, runs a BuiltinFilter built with argument 0, and checks the output
    * against the expected file.
    */
   class BuiltinCsv2XmlTester extends ProcessorTester{
       public boolean test(String[] testParams){
           // rc becomes true only when the comparison matches or no expected file is given. Every
           // exception path leaves it false.
           boolean rc = false;
           try{
        	    // テストデータのチェック
        	    assertEquals("Parameter number isn't ok", testParams.length, 2);
        	    System.out.println("testBuiltinCsv2Xml start:" + testParams[0]);
        	    
        		StandardMessage message = new StandardMessage();
        		StandardPayload payload = new StandardPayload();
        		
        		// Installs a new empty processor list before anything is added, so the filter is
        		// the first entry in it.
        		message.setProcessorList(new ArrayList<>());
        		// The payload is read from the path in the first column. Any exception from
        		// loading or from the processors is handled by the catch below according to
        		// testException.
        		payload.load(new File(testParams[0]));
        		message.setPayload(payload);
        		// プロセッサリストにフィルタを追加
        		message.getProcessorList().add(new BuiltinFilter(0));
        		
        		// 結果出力
        		if (viewResultOnConsole){
        			ConsoleWriter writer = new ConsoleWriter();
        			// Appended after the filter, so it comes later in the list than the processor
        			// under test.
        			message.getProcessorList().add(writer);
        		}
        		// プロセッサ実行
        		message.send();
        		// 比較する
	    	    if (testParams[1].length()> 0){
	        		// Reads the payload as it stands after send and compares it with the file
	        		// named in the second column.
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[1],testutil.MODE_TEXT_IGNORE_LINE_WS)){
	        			rc =  true;
	        		}
	        		else{
	                    // With testError unset, a mismatch fails the test at once. With it set, rc
	                    // stays false, which makes doTest stop at this row.
	                    if (testError == false)
	                    	Assert.fail("testBuiltinCsv2Xml result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
        	}catch (Exception e){
        		// With testException set, the exception counts as expected: only its message is
        		// printed and rc stays false. Otherwise the stack trace is printed and the test
        		// fails.
        		if (testException)
        			System.out.println("testBuiltinCsv2Xml:" + e.getMessage());    				 
        		else{
        	        e.printStackTrace();
                    if (!testException)
                    	Assert.fail("testBuiltinCsv2Xml exception");
        		}
     	}
	    // A row that passed while testSuccess is false is a negative case that did not fail, so it
	    // fails the test.
	    if (rc && testSuccess==false)
	    	Assert.fail("testBuiltinCsv2Xml success");
	    System.out.println("testBuiltinCsv2Xml " + (rc?"success":"fail") );
	    // The returned value tells doTest whether to go on to the next row.
	    return rc;
     }
   }
    /**
     *  xml2csvのテスト
     */
    public void testBuiltinXml2Csv() {
	    doTest(ProcessorTestParams.xml2csvParamsList,new BuiltinXml2CsvTester());
	}
   /**
    * Follows the same steps as BuiltinCsv2XmlTester, but gives BuiltinFilter the argument 1 and
    * uses its own log and failure messages.
    */
   class BuiltinXml2CsvTester extends ProcessorTester{
       public boolean test(String[] testParams){
           boolean rc = false;
           try{
        	    // テストデータのチェック
        	    assertEquals("Parameter number isn't ok", testParams.length, 2);
        	    System.out.println("testBuiltinXml2Csv start:" + testParams[0]);
        	    
        		StandardMessage message = new StandardMessage();
        		StandardPayload payload = new StandardPayload();
        		
        		message.setProcessorList(new ArrayList<>());
        		payload.load(new File(testParams[0]));
        		message.setPayload(payload);
        		// プロセッサリストにフィルタを追加
        		message.getProcessorList().add(new BuiltinFilter(1));
        		
        		// 結果出力
        		if (viewResultOnConsole){
        			ConsoleWriter writer = new ConsoleWriter();
        			message.getProcessorList().add(writer);
        		}
        		// プロセッサ実行
        		message.send();
        		// 比較する
	    	    if (testParams[1].length()> 0){
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[1],testutil.MODE_TEXT_IGNORE_LINE_WS)){
	        			rc =  true;
	        		}
	        		else{
	                    if (testError == false)
	                    	Assert.fail("testBuiltinXml2Csv result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
        	}catch (Exception e){
        		if (testException)
        			System.out.println("testBuiltinXml2Csv:" + e.getMessage());    				 
        		else{
        	        e.printStackTrace();
                    if (!testException)
                    	Assert.fail("testBuiltinXml2Csv exception");
        		}
     	}
	    if (rc && testSuccess==false)
	    	Assert.fail("testBuiltinXml2Csv success");
	    System.out.println("testBuiltinXml2Csv " + (rc?"success":"fail") );
	    return rc;
     }
   }

   /**
    * SortTagFilterのテスト
    */
    public void testSortTag() {
   	    // Rows here hold four entries; the last two are passed to the SortTagFilter constructor.
   	    doTest(ProcessorTestParams.sorttagParamsList,new SortTagTester());
   	}
    /**
     * Unlike the builtin testers, this one installs no new processor list. The filter goes into
     * whatever list getProcessorList returns for a freshly built message.
     */
    class SortTagTester extends ProcessorTester{
        public boolean test(String[] testParams){
            boolean rc = false;
            try{
         	    // テストデータのチェック
         	    assertEquals("Parameter number isn't ok", testParams.length, 4);
         	    System.out.println("testSortTag start:" + testParams[0]);
         	    
         		StandardMessage message = new StandardMessage();
         		StandardPayload payload = new StandardPayload();
         		
         		payload.load(new File(testParams[0]));
         		message.setPayload(payload);
         		// プロセッサリストにフィルタを追加
         		message.getProcessorList().add(new SortTagFilter(testParams[2],testParams[3]));	
         		
         		// 結果出力
         		if (viewResultOnConsole){
         			ConsoleWriter writer = new ConsoleWriter();
         			message.getProcessorList().add(writer);
         		}
         		// プロセッサ実行
         		message.send();
         		// 比較する
	    	    if (testParams[1].length()> 0){
	        		// The second entry is still the expected path, so the same empty-means-skip
	        		// rule applies.
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[1],testutil.MODE_TEXT_IGNORE_LINE_WS)){
	        			rc =  true;
	        		}
	        		else{
	                    if (testError == false)
	                    	Assert.fail("testSortTag result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
        	}catch (Exception e){
        		// Handled as in the other testers: the message is printed when exceptions are
        		// expected, otherwise the test fails.
        		if (testException)
        			System.out.println("testSortTag:" + e.getMessage());    				 
        		else{
        	        e.printStackTrace();
                    if (!testException)
                    	Assert.fail("testSortTag exception");
        		}
     	    }
         // In negative mode, a matching result here fails the test.
         if (rc && testSuccess==false)
         	Assert.fail("testSortTag success");
         System.out.println("testSortTag " + (rc?"success":"fail") );
         return rc;
         }
       }
	 /**
	  * XpathFilterのテスト
	  */
      public void testXpath() {
   	    // Uses four-entry rows laid out as for SortTagTester.
   	    doTest(ProcessorTestParams.xpathParamsList,new XpathFilterTester());
   	}
      /**
       * Builds an XpathFilter from the third and fourth entries and sets its separator to "=". It
       * also puts the property xpathfilter.output.encoding = Shift_JIS on the message, then runs
       * and compares as the other testers do. Like SortTagTester, it relies on the message's
       * existing processor list.
       */
      class XpathFilterTester extends ProcessorTester{
      public boolean test(String[] testParams){
        boolean rc = false;
        try{
      	    // テストデータのチェック
      	    assertEquals("Parameter number isn't ok", testParams.length, 4);
      	    System.out.println("testXpath start:" + testParams[0]);
      	    
      		StandardMessage message = new StandardMessage();
      		StandardPayload payload = new StandardPayload();
      		
      		payload.load(new File(testParams[0]));
      		message.setPayload(payload);
      		// プロセッサリストにフィルタを追加
      		XpathFilter filter = new XpathFilter(testParams[2],testParams[3]);
      		filter.setSeparator("=");
      		message.getProcessorList().add(filter);	
      		// Set before send, since the processors run only inside send.
      		message.getProperties().setProperty("xpathfilter.output.encoding", "Shift_JIS");
      		
      		// 結果出力
      		if (viewResultOnConsole){
      			ConsoleWriter writer = new ConsoleWriter();
      			message.getProcessorList().add(writer);
      		}
      		// プロセッサ実行
      		message.send();
      		// 比較する
	    	    if (testParams[1].length()> 0){
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[1],testutil.MODE_TEXT_IGNORE_LINE_WS)){
	        			rc =  true;
	        		}
	        		else{
	                    if (testError == false)
	                    	Assert.fail("testXpath result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
     	}catch (Exception e){
     		if (testException)
     			System.out.println("testXpath:" + e.getMessage());    				 
     		else{
     	        e.printStackTrace();
                if (!testException)
                	Assert.fail("testXpath exception");
     		}
  	    }
    	// A pass fails here only when testSuccess is false, which happens only for testers driven
    	// by doTestError.
    	if (rc && testSuccess==false)
    		Assert.fail("testXpath success");
    	System.out.println("testXpath " + (rc?"success":"fail") );
        return rc;
      }
      }
/**
 * XslTransformerのテスト
 */
   public void testXsltTransformer() {
	    // Rows hold three entries in a different order from the other testers: input path,
	    // stylesheet path, then expected output path.
	    doTest(ProcessorTestParams.xsltParamsList,new XsltTransformerTester());
   }
  /**
   * Gives the XslTransformer the stylesheet from the second entry before the message is built,
   * then runs and compares against the third entry.
   */
  class XsltTransformerTester extends ProcessorTester{
       public boolean test(String[] testParams){
           boolean rc = false;
           try{
        	    // テストデータのチェック
        	    assertEquals("Parameter number isn't ok", testParams.length, 3);
        	    System.out.println("testXsltTransformer start:" + testParams[0]);
        	    
        	    XslTransformer transformer = new XslTransformer();
        	    // The stylesheet path is set on the transformer itself, not passed through message
        	    // properties.
        	    transformer.setXsltFile(testParams[1]);
        	    
        		StandardMessage message = new StandardMessage();
        		StandardPayload payload = new StandardPayload();
        		
        		payload.load(new File(testParams[0]));
        		message.setPayload(payload);
        		
        		message.setProcessorList(new ArrayList<>());
        		// プロセッサ追加
        		message.getProcessorList().add(transformer);
        		
        		// Replaces the message properties with a new empty Properties object after the
        		// transformer is added and before send. It is the only tester that does this.
        		message.setProperties(new Properties());
        		// 結果出力
        		if (viewResultOnConsole){
        			ConsoleWriter writer = new ConsoleWriter();
        			message.getProcessorList().add(writer);
        		}
        		// プロセッサ実行
        		message.send();
        		// 比較する
	    	    if (testParams[2].length()> 0){
	        		// Index 2 holds the expected file here because index 1 is the stylesheet.
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[2],testutil.MODE_TEXT_IGNORE_LINE_WS)){
	        			rc =  true;
	        		}
	        		else{
	                    if (testError == false)
	                    	Assert.fail("testXsltTransformer result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
        	}catch (Exception e){
        		// Exceptions, including ones from a bad stylesheet path, follow the same
        		// testException rule as in the other testers.
        		if (testException)
        			System.out.println("testXsltTransformer:" + e.getMessage());    				 
        		else{
        	        e.printStackTrace();
                    if (!testException)
                    	Assert.fail("testXsltTransformer exception");
        		}
     	    }
       if (rc && testSuccess==false)
       	Assert.fail("testXsltTransformer success");
       System.out.println("testXsltTransformer " + (rc?"success":"fail") );
       return rc;
       }
      }	
  /**
   * CsvReaderのテスト
   */
  public void testCsvReader() {
	    // Uses two-entry rows: input path and expected path.
	    doTest(ProcessorTestParams.csvreaderParamsList,new CsvReaderTester());
  }
  /**
   * Runs a CSVFileReader with the message property csvfilereader.input.encoding set to Shift_JIS.
   */
  class CsvReaderTester extends ProcessorTester{
      public boolean test(String[] testParams){
          boolean rc = false;
          try{
       	    // テストデータのチェック
       	    assertEquals("Parameter number isn't ok", testParams.length, 2);
       	    System.out.println("testCsvReader start:" + testParams[0]);
       	    
       	    CSVFileReader csvReader = new CSVFileReader();

       		StandardMessage message = new StandardMessage();
       		StandardPayload payload = new StandardPayload();
       		
       		message.setProcessorList(new ArrayList<>());
       		payload.load(new File(testParams[0]));
       		message.setPayload(payload);
       		// プロセッサリストにリーダーを追加
       		message.getProcessorList().add(csvReader);
       		message.getProperties().setProperty("csvfilereader.input.encoding", "Shift_JIS");
       		
       		// 結果出力
       		if (viewResultOnConsole){
       			ConsoleWriter writer = new ConsoleWriter();
       			message.getProcessorList().add(writer);
       		}
       		// プロセッサ実行
       		message.send();
       		// 比較する
	    	    if (testParams[1].length()> 0){
	        		// Compares in testutil.MODE_STRING mode, while every other tester here uses
	        		// MODE_TEXT_IGNORE_LINE_WS.
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[1],testutil.MODE_STRING)){
	        			rc =  true;
	        		}
	        		else{
	                    if (testError == false)
	                    	Assert.fail("testCsvReader result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
       	}catch (Exception e){
       		if (testException)
       			System.out.println("testCsvReader:" + e.getMessage());    				 
       		else{
       	        e.printStackTrace();
                if (!testException)
                	Assert.fail("testCsvReader exception");
       		}
    	}
	    if (rc && testSuccess==false)
	    	Assert.fail("testCsvReader success");
	    System.out.println("testCsvReader " + (rc?"success":"fail") );

	    // The returned value decides whether doTest continues with the next row.
	    return rc;
     }
   }

     /**
      * CsvWriterのテスト
      */
  public void testCsvWriter() {
	    doTest(ProcessorTestParams.csvwriterParamsList,new CsvWriterTester());
  }
  /**
   * Follows the same steps as CsvReaderTester, but uses a CSVFileWriter, the property
   * csvfilewriter.output.encoding, and the whitespace-ignoring comparison mode.
   */
  class CsvWriterTester extends ProcessorTester{
      public boolean test(String[] testParams){
          boolean rc = false;
          try{
       	    // テストデータのチェック
       	    assertEquals("Parameter number isn't ok", testParams.length, 2);
       	    System.out.println("testCsvWriter start:" + testParams[0]);
       	    
       	    CSVFileWriter csvWriter = new CSVFileWriter();

       		StandardMessage message = new StandardMessage();
       		StandardPayload payload = new StandardPayload();
       		
       		message.setProcessorList(new ArrayList<>());
       		payload.load(new File(testParams[0]));
       		message.setPayload(payload);
       		// プロセッサリストにライターを追加
       		message.getProcessorList().add(csvWriter);
       		// Shift_JIS is passed through the message properties under the writer's key before
       		// send runs.
       		message.getProperties().setProperty("csvfilewriter.output.encoding", "Shift_JIS");
       		
       		// 結果出力
       		if (viewResultOnConsole){
       			ConsoleWriter writer = new ConsoleWriter();
       			message.getProcessorList().add(writer);
       		}
       		// プロセッサ実行
       		message.send();
       		// 比較する
	    	    if (testParams[1].length()> 0){
	        		// The result is compared with MODE_TEXT_IGNORE_LINE_WS rather than
	        		// MODE_STRING, unlike CsvReaderTester.
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[1],testutil.MODE_TEXT_IGNORE_LINE_WS)){
	        			rc =  true;
	        		}
	        		else{
	                    if (testError == false)
	                    	Assert.fail("testCsvWriter result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
       	}catch (Exception e){
       		if (testException)
       			System.out.println("testCsvWriter:" + e.getMessage());    				 
       		else{
       	        e.printStackTrace();
                if (!testException)
                	Assert.fail("testCsvWriter exception");
       		}
    	}
	    if (rc && testSuccess==false)
	    	Assert.fail("testCsvWriter success");
	    System.out.println("testCsvWriter " + (rc?"success":"fail") );

	    return rc;
     }
   }
  /**
   * CSVSchemaReaderのテスト
   */
  public void testCsvSchemaReader() {
	    // Rows hold three entries: input path, expected path and a separator string.
	    doTest(ProcessorTestParams.csvsSchemaReaderParamsList,new CsvSchemaReaderTester());
  }
  /**
   * This tester is shared by testCsvSchemaReader and testCsvSchemaReaderError; only the driver
   * method and its flag settings differ between the two.
   */
  class CsvSchemaReaderTester extends ProcessorTester{
      public boolean test(String[] testParams){
          boolean rc = false;
          try{
       	    // テストデータのチェック
       	    assertEquals("Parameter number isn't ok", testParams.length, 3);
       	    System.out.println("testCsvSchemaReader start:" + testParams[0]);
       	    
       	    CSVSchemaReader csvSchemaReader = new CSVSchemaReader();
       	    // An empty third entry leaves the reader's separator untouched. Otherwise only the
       	    // first character is used, so ";" and ";," both give ';'.
       	    if (testParams[2].length()>0)
       	    	csvSchemaReader.setSeparator(testParams[2].charAt(0));

       		StandardMessage message = new StandardMessage();
       		StandardPayload payload = new StandardPayload();
       		
       		message.setProcessorList(new ArrayList<>());
       		payload.load(new File(testParams[0]));
       		message.setPayload(payload);
       		// プロセッサリストにリーダーを追加
       		message.getProcessorList().add(csvSchemaReader);
       		// The encoding key is set on the message properties before send, as in the other CSV
       		// testers.
       		message.getProperties().setProperty("csvschemareader.csvfile.encoding", "Shift_JIS");
       		
       		// 結果出力
       		if (viewResultOnConsole){
       			ConsoleWriter writer = new ConsoleWriter();
       			message.getProcessorList().add(writer);
       		}
       		// プロセッサ実行
       		message.send();
       		// 比較する
	    	    if (testParams[1].length()> 0){
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[1],testutil.MODE_TEXT_IGNORE_LINE_WS)){
	        			rc =  true;
	        		}
	        		else{
	                    if (testError == false)
	                    	Assert.fail("testCsvSchemaReader result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
       	}catch (Exception e){
       		if (testException)
       			System.out.println("testCsvSchemaReader:" + e.getMessage());    				 
       		else{
       	        e.printStackTrace();
                if (!testException)
                	Assert.fail("testCsvSchemaReader exception");
       		}
    	}
	    // When driven by doTestError, this check is what reports an error row that unexpectedly
	    // matched its expected file.
	    if (rc && testSuccess==false)
	    	Assert.fail("testCsvSchemaReader success");
	    System.out.println("testCsvSchemaReader " + (rc?"success":"fail") );

	    return rc;
     }
   }
   /**
    * CSVSchemaReaderのエラーのテスト
    */
  public void testCsvSchemaReaderError() {
	    // Runs the shared tester over the error row list. doTestError sets the tester's flags, so
	    // each row must throw or mismatch, and every row runs regardless of the result.
	    doTestError(ProcessorTestParams.csvsSchemaReaderErrorParamsList,new CsvSchemaReaderTester());
  }


  /**
   * FeatureTypeFilterのテスト
   */
  public void testFetureTypeFilter() {
	    // Uses two-entry rows: input path and expected path.
	    doTest(ProcessorTestParams.featureTypeFilterParamsList,new FeatureTypeFilterTester());
  }
  /**
   * Runs a FeatureTypeFilter with the message property featuretypefilter.output.encoding set to
   * Shift_JIS and compares with the whitespace-ignoring mode.
   */
  class FeatureTypeFilterTester extends ProcessorTester{
      public boolean test(String[] testParams){
          boolean rc = false;
          try{
       	    // テストデータのチェック
       	    assertEquals("Parameter number isn't ok", testParams.length, 2);
       	    System.out.println("testFetureTypeFilter start:" + testParams[0]);
       	    
       	    FeatureTypeFilter featureTypeFilter = new FeatureTypeFilter();

       		StandardMessage message = new StandardMessage();
       		StandardPayload payload = new StandardPayload();
       		
       		message.setProcessorList(new ArrayList<>());
       		payload.load(new File(testParams[0]));
       		message.setPayload(payload);
       		// プロセッサリストにフィルタを追加
       		message.getProcessorList().add(featureTypeFilter);
       		message.getProperties().setProperty("featuretypefilter.output.encoding", "Shift_JIS");
       		
       		// 結果出力
       		if (viewResultOnConsole){
       			ConsoleWriter writer = new ConsoleWriter();
       			message.getProcessorList().add(writer);
       		}
       		// プロセッサ実行
       		message.send();
       		// 比較する
	    	    if (testParams[1].length()> 0){
	        		// The output read after send is compared with the expected file from the
	        		// second entry.
	        		if (testutil.isSameFile(message.getPayload().getInputStream(),testParams[1],testutil.MODE_TEXT_IGNORE_LINE_WS)){
	        			rc =  true;
	        		}
	        		else{
	                    if (testError == false)
	                    	Assert.fail("testFetureTypeFilter result isn't same");
	        		}
	    	    }  
	    	    else
	    	    	rc = true;
       	}catch (Exception e){
       		// As in the other testers, a set testException reduces an exception to a printed
       		// message with rc left false.
       		if (testException)
       			System.out.println("testFetureTypeFilter:" + e.getMessage());    				 
       		else{
       	        e.printStackTrace();
                if (!testException)
                	Assert.fail("testFetureTypeFilter exception");
       		}
    	}
	    if (rc && testSuccess==false)
	    	Assert.fail("testFetureTypeFilter success");
	    System.out.println("testFetureTypeFilter " + (rc?"success":"fail") );

	    // A false return stops doTest before any remaining rows.
	    return rc;
     }  
 }
}
