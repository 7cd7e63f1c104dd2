/*
 * Checks that FileWriter re-encodes a payload when it writes to standard output: "日本" is stored as
 * Shift_JIS bytes in a temp file and attached with the input and output encoding properties set,
 * FileWriter runs against a captured System.out, and the captured bytes must decode as UTF-8 to
 * the same text.
 */
package tellevia.bus.processor;

import tellevia.bus.message.StandardMessage;
import tellevia.bus.message.StandardPayload;
import tellevia.main.CommandRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import junit.framework.TestCase;

public class FileWriterTest extends TestCase {

    public void testStandardOutputGetsTheOutputEncoding() throws Exception {
        new File("work").mkdirs();
        File in = File.createTempFile("filewriter", ".txt");
        java.io.FileOutputStream out = new java.io.FileOutputStream(in);
        out.write("日本".getBytes("Shift_JIS"));
        out.close();
        StandardMessage message = new StandardMessage();
        StandardPayload payload = new StandardPayload();
        payload.attach(in);
        message.setPayload(payload);
        message.getProperties().setProperty(FileWriter.PROPS_INPUT_ENCODING, "Shift_JIS");
        message.getProperties().setProperty(FileWriter.PROPS_OUTPUT_ENCODING, "UTF-8");
        message.getProperties().setProperty(FileWriter.PROPS_OUTPUT_PATH, FileWriter.VALUE_OUTPUT_PATH_STDOUT);

        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            new FileWriter().process(message);
        } finally {
            // Restoring in finally puts the real standard output back even when process throws, so
            // later tests still print normally.
            System.setOut(stdout);
        }
        assertEquals("日本", captured.toString("UTF-8"));
    }
}
