package tellevia.test;

/**
 * processorのテスト用にテストを実装するための抽象クラス.<br>
 */
public abstract class ProcessorTester {

  // テストを実行する場合に、成功させるかエラーにさせるか
  boolean testSuccess = true;
  /**
   * These two start false, so a run expects success unless a subclass changes them.
   */
  boolean testError = false;
  boolean testException = false;

  /**
  * テストを実施する.
  *  引数でファイルパスを受け取って、切り替えて実行できるようにする
  *
  * @param inParams  テスト対象の入力ファイルとテスト結果の比較対象ファイル等
  * @return テスト結果
  */
  abstract boolean test(String inParams[]);

}
