/*
 * Runs TelleviaClient.execute with no arguments as a JUnit 3 test. Beforehand, setUp points system
 * properties at local definition files, initializes the environment and opens the runtime context,
 * which tearDown closes after each test.
 */
package tellevia.test;

import application.runtime.BasisRuntime;
import application.startup.EnvironmentConfigurator;

import tellevia.main.TelleviaClient;

import junit.framework.TestCase;

/**
 * test用のサンプルクラス.<br>
 */
public class TestSample extends TestCase {


  BasisRuntime basis;

  protected void setUp() throws Exception {
    // 定義ファイルの指定
    System.setProperty("application.home",         ".");
    System.setProperty("system.properties.xml",      "./etc/xmlinsert/system.properties.xml");
    EnvironmentConfigurator.initialize(true);
    BasisRuntime.openContext(true, false, false);
    }

    /*
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
    BasisRuntime.closeContext();
    }

   /**
    * TelleviaClientメインテスト
    */
  public void testBasisRuntime() {

    // パラメータ作成
    String args[] = new String[0];
    TelleviaClient telleviaClient = new TelleviaClient();

    // An empty array means a run with no command-line arguments; an exception thrown here ends the
    // test as an error.
    telleviaClient.execute(args);

   }
}
