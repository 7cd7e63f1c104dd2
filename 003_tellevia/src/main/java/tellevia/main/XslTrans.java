/*
 * Runs a command-line XSLT conversion. It parses the options and builds a message whose properties
 * hold the stylesheet path and the output destination. It loads the input from a file or from
 * standard input, then sends the message through a transformer and a file writer. The boolean
 * result becomes the exit code.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * <p>Tellevia-Client</p>
 * <p>XMLをXSLT変換</p>
 */

public class XslTrans extends StandardApplication {

  /**
   * Input read from standard input is copied into a file under this directory.
   */
  protected static File workDir = new File(System.getProperty("system.work.path"));

  protected int onStart(String[] parameters) {
    boolean rc = execute(parameters);
    // Success maps to exit code 0 and failure to 1.
    return rc  ? 0 : 1;
  }

  /**
   * 処理実行
   */
  public boolean execute(String[] parameters) {
    boolean rc = false;
    try {
      CommandLineHandler optHandler = (CommandLineHandler)SystemContext.getBean("commandLineHelper");
      CommandLine cmd = optHandler.getCommandLineObject(parameters);
      // A null command line is treated as unusable options, so help is printed and false is
      // returned.
      if (cmd == null){
        optHandler.printHelp();
        return rc;
      }
      StandardMessage message = new StandardMessage();
      StandardPayload payload = new StandardPayload();
      message.setPayload(payload);
      message.setProperties(new Properties());
      message.setVerboseMode(cmd.hasOption("debug"));
      Properties properties = message.getProperties();
      /* 変換ファイルの指定 */
      if (cmd.hasOption("xslt")) {
        File file = new File(cmd.getOptionValue("xslt"));
        // The canonical path keeps the stylesheet location independent of the working directory.
        properties.setProperty("xslttransformer.xslt.file", file.getCanonicalPath());
      }
      /* 入力ファイルの指定 */
      if (cmd.hasOption("in")) {
        File file = new File(cmd.getOptionValue("in"));
        payload.load(file);
      }
      else {
        // ファイル入力がない場合、標準入力からの読み込み可否を判定
        if (System.in.available() > 0) {
          File file = CommonUtil.loadFileFromStdin(workDir);
          payload.attach(file);
        }
        else {
          optHandler.printHelp();
          return rc;
        }
      }
      /* 出力ファイルの指定 */
      if (cmd.hasOption("out")) properties.setProperty("filewriter.output.path", cmd.getOptionValue("out"));
      else {
        /* 指定がない場合は標準出力に流す */
        properties.setProperty("filewriter.output.path", "filewriter.value.output.path.stdout");
      }
      XslTransformer transformer = new XslTransformer();
      FileWriter fileWriter = new FileWriter();
      // The transformer is listed before the writer, so the message holds transform, then write.
      message.setProcessorList(new ArrayList());
      message.getProcessorList().add(transformer);
      message.getProcessorList().add(fileWriter);
      // The payload is disposed also when a step fails.
      try {
        message.send();
      } finally {
        //Payloadを破棄
        if (!message.isVerboseMode() && (message.getPayload() != null)) message.getPayload().dispose();
      }
      rc = true;
    }
    catch( Exception e ) {
      // Any failure leaves rc false, giving exit code 1.
      e.printStackTrace();
    }
    return rc;
  }

}
