/*
 * Compares two files or streams for equality under a bit-flag mode and returns true only on a
 * match. The two path-based isSameFile overloads open FileInputStreams, pass them to the stream
 * overload, and close only the streams they opened. The stream overload dispatches on mode: string
 * comparison if FLG_STRING is set, else line-by-line text comparison if FLG_TEXT is set, else byte
 * comparison. Errors opening or reading a file are printed to standard error and yield false
 * rather than being thrown, and mismatches print DIFF lines with line counts.
 */
package tellevia.test;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * テスト用ユーティリティ.<br>
 */
public class testutil {

  // フラグの指定
  private static long FLG_TEXT = 0x01;  // テキストファイルとして比較する
  /**
   * FLG_STRING is tested before FLG_TEXT in the dispatcher, so a mode with both bits set compares
   * as a single string.
   */
  private static long FLG_STRING = 0x02;  // １行の文字列として比較する

  /**
   * The two ignore flags are read only by isSameTextFile, so they take effect only when FLG_TEXT
   * is set and FLG_STRING is clear.
   */
  private static long FLG_TEXT_IGNORE_LINE = 0x0100;  // 比較対象のテキストファイルの空行を無視する
  private static long FLG_TEXT_IGNORE_LINE_WS = 0x0200;  // 比較対象のテキストファイルの行の前後スペースを無視する

  /**
   * MODE_BINARY sets no flag bit, so the dispatcher falls through to byte comparison.
   */
  public static long MODE_BINARY = 0;  // バイナリとして比較する.
  public static long MODE_TEXT = FLG_TEXT; // テキストファイルとして比較する.
  public static long MODE_STRING = FLG_STRING; // １行の文字列として比較する
  public static long MODE_TEXT_IGNORE_LINE = FLG_TEXT | FLG_TEXT_IGNORE_LINE; // 比較対象のテキストファイルの空行を無視する
  /**
   * This mode is 0x01 | 0x0100 | 0x0200 = 0x0301. Trimming runs before the blank-line test, so a
   * line of only spaces also counts as blank.
   */
  public static long MODE_TEXT_IGNORE_LINE_WS = FLG_TEXT | FLG_TEXT_IGNORE_LINE | FLG_TEXT_IGNORE_LINE_WS; // 比較対象のテキストファイルの空行と行の前後スペースを無視する

  /**
   * ２つのファイル比較
   * @param checkFile  イメージの名前
   * @param resFile    結果ファイル名
   * @param mode       比較モード
   * @return  比較結果　イメージと結果が一致した場合にtrue
   */
  public static boolean isSameFile(String checkFile, String resFile, long mode) {

    // Stays false if either file fails to open, because no comparison runs then.
    boolean done = false;

    // 読み込みストリームを開く
    FileInputStream fisCheck = null;
    FileInputStream fisRes = null;
    
    try {
      // Each open is tried separately, so a failure on both paths reports both names before the
      // method returns false.
      fisCheck = new FileInputStream(checkFile);
    } catch (FileNotFoundException e) {
      System.err.println(new StringBuffer("Fail to open file:").append(checkFile).toString());
      e.printStackTrace();
    }

    try {
      fisRes = new FileInputStream(resFile);
    } catch (FileNotFoundException e) {
      System.err.println(new StringBuffer("Fail to open file:").append(resFile).toString());
      e.printStackTrace();
    }

    // 比較
    if ((fisCheck != null) && (fisRes!= null)) {
      done = isSameFile(fisCheck, fisRes, mode);
    }
    // The files opened here are closed here, whichever of them opened.
    try {
      if (fisCheck != null) fisCheck.close();
      if (fisRes != null) fisRes.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return done;
    
}

  /**
   * ２つのファイル比較
   * @param checkStream  イメージの名前.(ストリーム)
   * @param resFile    結果ファイル名
   * @param mode       比較モード
   * @return  比較結果　イメージと結果が一致した場合にtrue
   */
public static boolean isSameFile(InputStream checkStream, String resFile, long mode) {

  // Stays false when the result file can't be opened or checkStream is null.
  boolean done = false;

  // 読み込みストリームを開く
  FileInputStream fisRes = null;
  
  try {
    fisRes = new FileInputStream(resFile);
  } catch (FileNotFoundException e) {
    System.err.println(new StringBuffer("Fail to open file:").append(resFile).toString());
    e.printStackTrace();
  }

  // 比較
  if ((checkStream != null) && (fisRes!= null)) {
    done = isSameFile(checkStream, fisRes, mode);
  }
  // The result file opened here is closed here; the caller's stream stays open.
  try {
    if (fisRes != null) fisRes.close();
  } catch (IOException e) {
    e.printStackTrace();
  }

  return done;
  
}

  /**
   * ２つのファイル比較
   * @param checkStream  イメージの名前.（ストリーム）
   * @param resStream    結果ファイル（ストリーム）
   * @param mode       比較モード
   * @return  比較結果　イメージと結果が一致した場合にtrue
   */
  public static boolean isSameFile(InputStream checkStream, InputStream resStream, long mode) {

    boolean done = false;

    // Flags are tested with a mask, so extra bits in mode do not change the choice as long as the
    // tested bit is present.
    if ((mode & FLG_STRING) == FLG_STRING) {
      done = isSameStringFile(checkStream, resStream);
    } else if ((mode & FLG_TEXT) == FLG_TEXT) {
      done = isSameTextFile(checkStream, resStream, mode);
    } else {
      done = isSameBinaryFile(checkStream, resStream);
    }

    return done;
    
}

  /**
   * Reads both streams in equal 8192-byte chunks and compares them chunk by chunk. It stops at the
   * first difference in chunk length or content, or at the first read error. Example: a 10000-byte
   * file against a 9000-byte file gives 8192 and 8192, then 1808 and 808, so the loop breaks and
   * the result is false.
   */
  private static boolean isSameBinaryFile(InputStream fisCheck, InputStream fisRes) {

    // バイナリデータとして同じなので１バイトずつ比較していく

    boolean done = false;

    // ストリームのチェック
    if ((fisCheck == null) || (fisRes == null)) {
      return done;
    }

    // 比較バッファ
    final int bufSize = 8192;
    byte[] buf1 = new byte[bufSize];
    byte[] buf2 = new byte[bufSize];

    int length1 = 0;
    int length2 = 0;
    
    do {
      // Reset first, so that a read failure leaves a length at -1 and the result false.
      length1 = length2 = -1;
      try {
        // checkFile
        // Reads fill the buffer, so streams that return short chunks compare by their bytes.
        length1  = fisCheck.readNBytes(buf1, 0, bufSize);
      } catch (IOException e) {
        System.err.println("Read file fail");
        e.printStackTrace();
        break;
      }

      try {
        // result
        length2  = fisRes.readNBytes(buf2, 0, bufSize);
      } catch (IOException e) {
        System.err.println("Read file fail");
        e.printStackTrace();
        break;
      }

      // バイトを比較する
      if (length1 != length2) {
        break;
      } else {
        // When both reads return 0 at end of stream, byteCmp compares nothing and returns 0, so
        // the loop reaches its end condition.
        if (byteCmp(buf1, buf2, length1) != 0) {
          break;
        }
      }

    } while ((length1 > 0) && (length2 > 0));

    // True only when both streams reach end of stream on the same read. Any earlier break leaves
    // at least one length other than 0.
    if ((length1 == 0) && (length2 == 0)) {
      done = true;
    }

    return done;
  }

  // バッファの内容を比較
  private static int byteCmp(byte[] buf1, byte[] buf2, int length) {
    // Java bytes are signed, so 0x80 compares below 0x7F here; callers test only for a nonzero
    // result, so that sign has no effect on the outcome.
    int done = 0;

    for (int i = 0; i < length ; i++) {
      if (buf1[i] < buf2[i]) {
        done = -1;
        break;
      }
      if (buf1[i] > buf2[i]) {
        done = 1;
        break;
      }
    }
    
    return done;
  }

  private static boolean isSameTextFile(InputStream fisCheck, InputStream fisRes, long mode) {

    // テキストとして比較する 一行ずつ読み込んで同一内容か検査する
    boolean done = false;

    if ((fisCheck == null) || (fisRes == null)) {
      return done;
    }

    // reader 
    BufferedReader zReaderCheck = new BufferedReader(
      new InputStreamReader(fisCheck));
    // Neither reader is given a charset, so both decode with the platform default.
    BufferedReader zReaderRes = new BufferedReader(
      new InputStreamReader(fisRes));

    if ((zReaderCheck == null) || (zReaderRes == null)) {
      return done;
    }

    String bufferCheck = "";
    String bufferRes = "";
    // A skip flag set to true keeps that side's current line for the next round instead of reading
    // a new one, which lets blank lines on one side be passed over.
    boolean skipCheck = false;
    boolean skipRes = false;
    // These counters count the lines read on each side; they appear only as line numbers in the
    // DIFF messages.
    long cntCheck = 0;
    long cntRes = 0;
    
    while (true) {
      if (! skipCheck) {
        try {
          // checkFile
          bufferCheck  = zReaderCheck.readLine();
          if (bufferCheck != null) {
            ++cntCheck;
          }
        } catch (IOException e) {
          System.err.println("Read file fail");
          e.printStackTrace();
          break;
        }
      }

      if (! skipRes) {
        try {
          // result
          bufferRes  = zReaderRes.readLine();
          if (bufferRes != null) {
            ++cntRes;
          }
        } catch (IOException e) {
          System.err.println("Read file fail");
          e.printStackTrace();
          break;
        }
      }

      // 終了
      if ((bufferCheck == null) && (bufferRes == null)) {
        // Under blank-line ignoring, trailing blank lines on one side still reach this point.
        // Example: check has ended and res reads "", so skipCheck becomes true and the loop reads
        // res again until it too returns null.
        done = true;
        break;
      }

      // Trimming comes first so that the blank-line test below sees whitespace-only lines as
      // empty.
      if ((mode & FLG_TEXT_IGNORE_LINE_WS) == FLG_TEXT_IGNORE_LINE_WS) {
        if (bufferCheck != null) {
          bufferCheck = bufferCheck.trim();
        }
        if (bufferRes != null) {
          bufferRes = bufferRes.trim();
        }
      }

      // 一方だけが空行の場合は、もう一方の行を保持したまま空行側を読み飛ばす
      if ((mode & FLG_TEXT_IGNORE_LINE) == FLG_TEXT_IGNORE_LINE) {
        // Example: check "a" and res "" give skipRes=false and skipCheck=true, so the loop
        // continues, keeps "a", and reads res again. If both lines are blank, both flags are true,
        // the loop falls through, and "" equals "" in the comparison.
        skipRes = (bufferCheck != null) && (bufferCheck.length() == 0);
        skipCheck = (bufferRes != null) && (bufferRes.length() == 0);
        if (skipCheck != skipRes) {
          continue;
        }
      }
      
      skipCheck = skipRes = false;

      // 途中で終わっている場合
      if (bufferCheck == null) {
        // One side has ended while the other still has a line, so the result stays false.
        System.err.println("File1 end");
        break;
      }
      if (bufferRes == null) {
        System.err.println("File2 end");
        break;
      }

      // 中身をチェック、同じでない場合は終了
      if (! bufferRes.equals(bufferCheck)) {
        System.err.println(new StringBuffer("DIFF1:").append(cntCheck).append(":")
            .append(bufferCheck).toString());
        System.err.println(new StringBuffer("DIFF2:").append(cntRes).append(":")
            .append(bufferRes).toString());
        break;
      }
    }

    return done;
  }

  /**
   * Concatenates each side's lines, each trimmed, so line breaks and leading or trailing spaces
   * don't matter, though inner spaces do. Each round reads a line on the shorter side, or both
   * when equal, and then strips the common prefix. Example: check lines "ab","c" against res "abc"
   * leaves "" and "c" after round one, "" and "" after round two, and returns true when both
   * readers return null.
   */
  private static boolean isSameStringFile(InputStream fisCheck, InputStream fisRes) {

    // テキストとして比較する 文字数を合わせて同一内容か検査する
    boolean done = false;

    if ((fisCheck == null) || (fisRes == null)) {
      return done;
    }

    // reader 
    BufferedReader zReaderCheck = new BufferedReader(
      new InputStreamReader(fisCheck));
    BufferedReader zReaderRes = new BufferedReader(
      new InputStreamReader(fisRes));

    if ((zReaderCheck == null) || (zReaderRes == null)) {
      return done;
    }

    String totalCheck = "";
    String totalRes = "";
    String lineCheck = "";
    String lineRes = "";
    long cntCheck = 0;
    long cntRes = 0;
    while (true) {
      // Reading only the shorter or equal side keeps both unmatched tails short, so a mismatch is
      // caught within about one line.
      if (totalCheck.length() <= totalRes.length()) {
        try {
          // checkFile
          lineCheck  = zReaderCheck.readLine();
          if (lineCheck != null) {
            totalCheck = new StringBuffer(totalCheck)
            .append(lineCheck.trim()).toString();
            ++cntCheck;
          }
        } catch (IOException e) {
          System.err.println("Read file fail");
          e.printStackTrace();
          break;
        }
      }

      if (totalRes.length() <= totalCheck.length()) {
        try {
          // result
          lineRes  = zReaderRes.readLine();
          if (lineRes != null) {
            totalRes = new StringBuffer(totalRes)
            .append(lineRes.trim()).toString();
            ++cntRes;
          }
        } catch (IOException e) {
          System.err.println("Read file fail");
          e.printStackTrace();
          break;
        }
      }

      // 中身をチェック、同じでない場合は終了
      int startIdx = -1;
      // The shorter total must be a prefix of the longer one; otherwise startIdx stays -1.
      if (totalCheck.length() >= totalRes.length()) {
        if (totalCheck.startsWith(totalRes)) {
          startIdx = totalRes.length();
        }
      } else {
        if (totalRes.startsWith(totalCheck)) {
          startIdx = totalCheck.length();
        }
      }
      if (startIdx < 0) {
        System.err.println(new StringBuffer("DIFF1:").append(cntCheck).append(":").append(totalCheck).toString());
        System.err.println(new StringBuffer("DIFF2:").append(cntRes).append(":").append(totalRes).toString());
        break;
      }

      // Dropping the matched prefix leaves only the unmatched tail, so at least one total is empty
      // after this step.
      totalCheck = totalCheck.substring(startIdx);
      totalRes = totalRes.substring(startIdx);
      
      // 終了 (一方が終わり、もう一方に未比較の文字が残っている場合を含む)
      if (((lineCheck == null) && ((lineRes == null) || (totalRes.length() > 0)))
          || ((lineRes == null) && (totalCheck.length() > 0))) {
        // Both ending with empty tails gives true. If one side ends while the other still holds
        // characters, the tails differ and the result is false.
        if ((totalCheck.length() == totalRes.length())
            && (totalCheck.equals(totalRes))) {
          done = true;
        } else {
          System.err.println(new StringBuffer("DIFF1:").append(cntCheck)
              .append(":").append(totalCheck).toString());
          System.err.println(new StringBuffer("DIFF2:").append(cntRes)
              .append(":").append(totalRes).toString());
        }
        break;
      }
    }

    return done;
  }


}
