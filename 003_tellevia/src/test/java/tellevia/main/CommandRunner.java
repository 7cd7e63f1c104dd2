package tellevia.main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Runs a command as the README does: application.startup.Start with -Dapplication.home and the
 * command's etc/COMMAND/system.properties.xml, in its own JVM.
 */
public class CommandRunner {
    public int status;
    public String out;
    public String err;

    public static CommandRunner run(String command, String stdin, String... args) throws Exception {
        String[] line = new String[args.length + 6];
        line[0] = System.getProperty("java.home") + "/bin/java";
        line[1] = "-Dapplication.home=" + new File(".").getCanonicalPath();
        line[2] = "-Dsystem.properties.xml=etc/" + command + "/system.properties.xml";
        line[3] = "-cp";
        line[4] = System.getProperty("java.class.path");
        line[5] = "application.startup.Start";
        System.arraycopy(args, 0, line, 6, args.length);
        File err = File.createTempFile("stderr", ".txt");
        Process p = new ProcessBuilder(line).redirectError(err).start();
        p.getOutputStream().write(stdin.getBytes("UTF-8"));
        p.getOutputStream().close();
        CommandRunner r = new CommandRunner();
        r.out = read(p.getInputStream());
        r.status = p.waitFor();
        r.err = read(new FileInputStream(err));
        err.delete();
        return r;
    }

    public static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
