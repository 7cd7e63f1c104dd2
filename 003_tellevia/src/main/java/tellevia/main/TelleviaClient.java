/*
 * Sends an XML message to a SOAP service on port 5050 and writes the reply to a file or to stdout.
 * The message comes from the file named by in, or from stdin. execute calls send() twice on one
 * message, each time with a new processor list. The first pass holds only the SOAP client. The
 * second holds the body-extracting transformer with onlybody, the XPath filter with xpath, and
 * always the file writer last. Success gives exit code 0; any failure gives 1.
 */
package tellevia.main;

import application.runtime.CommandLineHandler;
import application.runtime.StandardApplication;
import application.runtime.SystemContext;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.bus.processor.FileWriter;
import tellevia.bus.processor.misp.MispSoapClient;
import tellevia.bus.processor.misp.XpathFilter;
import tellevia.bus.processor.xslt.XslTransformer;
import tellevia.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

public class TelleviaClient extends StandardApplication {

	/**
	 * 基礎要素サービスに接続して、各種メッセージを送信する。 送信メッセージはXMLファイルによる。
	 * 
	 * 送信メッセージ(XML)の読み込みはファイル指定またはstdinからの入力(コマンドオプション"in"で判断)。
	 * オプションで指定が無い場合は自動的にstdinを検出して処理する。 在センターからのレスポンスはファイル書き込みまたはstdoutへの出力。
	 * 尚、本コマンドではデフォルトでSOAPヘッダを付加する。 これが不要な場合、オプションで除去するようにする。
	 */
	protected static File workDir;
	/**
	 * Read at class load from system.work.path, which must be set; stdin input is copied into a
	 * temporary file here.
	 */
	static
	{
		workDir = new File(System.getProperty("system.work.path"));
	}
	
	public static final String PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE = "darumaclient.retrieve.soap.body.xslt.template";
	/**
	 * Taken from the system property when the class loads, or empty when it is unset; execute
	 * reads the property again and falls back to this value.
	 */
	public static final String DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE = System
			.getProperty(PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE, "");

	/*
	 * @see application.runtime.StandardApplication#onStart(java.lang.String[])
	 */
	@Override
	protected int onStart(String[] parameters) {
		boolean rc = this.execute(parameters);
		return (rc ? 0 : 1);
	}

	public boolean execute(String[] parameters) {
		boolean rc = false;

		try {
			CommandLineHandler optHandler = (CommandLineHandler) SystemContext
					.getBean("commandLineHelper");
			CommandLine cmd = optHandler.getCommandLineObject(parameters);

			// A null CommandLine means the arguments could not be parsed.
			if (cmd == null) {
				optHandler.printHelp();
				return rc;
			}
			StandardMessage message = new StandardMessage();

			StandardPayload payload = new StandardPayload();
			message.setPayload(payload);
			message.setProperties(new Properties());

			message.setVerboseMode(cmd.hasOption("debug"));

			Properties properties = message.getProperties();

			// host is checked only after the message has been built; when it is missing, help is
			// printed and nothing is sent.
			if (!cmd.hasOption("host")) {
				optHandler.printHelp();
				return rc;
			}
			properties.setProperty("mispsoapclient.server.host",
					cmd.getOptionValue("host"));
			properties.setProperty("mispsoapclient.server.port", "5050");

			if (cmd.hasOption("in")) {
				File file = new File(cmd.getOptionValue("in"));
				payload.load(file);
			} 
			else 
			{
				// available() counts only bytes that can already be read, so piped input that has
				// not arrived yet counts as no input, and help is printed.
				if (System.in.available() > 0) {
					File file = CommonUtil.loadFileFromStdin(workDir);
					payload.attach(file);
				} else {
					optHandler.printHelp();
					return rc;
				}
			}

			if (cmd.hasOption("out")) {
				properties.setProperty("filewriter.output.path",
						cmd.getOptionValue("out"));
			} else {
				properties.setProperty("filewriter.output.path",
						"filewriter.value.output.path.stdout");
			}
			// The writer's input and output encodings are both fixed at UTF-8.
			message.getProperties().setProperty("filewriter.input.encoding",
					"UTF-8");
			message.getProperties().setProperty("filewriter.output.encoding",
					"UTF-8");

			MispSoapClient soapClient = new MispSoapClient();
			FileWriter fileWriter = new FileWriter();
			XpathFilter xpathFilter = new XpathFilter();
			XslTransformer transformer = new XslTransformer();

			// notaddheader turns off the SOAP header that is added by default.
			if (cmd.hasOption("notaddheader")) {
				soapClient.setAddSoapHeader(false);
			}

			// First pass: only the SOAP client, so the payload after send is the service's reply.
			message.setProcessorList(new ArrayList());
			message.getProcessorList().add(soapClient);
			message.send();

			message.getProperties().setProperty(
					"xslttransformer.xslt.file",
					System.getProperty(
							PROPS_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE,
							DEFAULT_RETRIEVE_SOAP_BODY_XSLT_TEMPLATE));
			// Second pass, on the same message: the stylesheet path is set first, and the
			// transformer added only with onlybody uses it.
			message.setProcessorList(new ArrayList());
			if (cmd.hasOption("onlybody")) {
				message.getProcessorList().add(transformer);
			}
			if (cmd.hasOption("xpath")) {
				message.getProcessorList().add(xpathFilter);
			}
			message.getProcessorList().add(fileWriter);
			message.send();

			// Outside debug mode the payload is removed after writing; in debug mode it is kept.
			if (!message.isVerboseMode()) {
				if (message.getPayload() != null) {
					message.getPayload().dispose();
				}
			}
			rc = true;
		} catch (Exception e) {
			// Any exception is printed and leaves rc false, which onStart turns into exit code 1.
			e.printStackTrace();

		}

		return rc;
	}

}
