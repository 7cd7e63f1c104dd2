/*
 * Test helper that runs a command in a child JVM with the current class path and collects its exit
 * status, its standard output and its standard error as UTF-8 text. It also provides small helpers
 * for temporary directories and files that the command tests share.
 */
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
        return run(0, command, stdin, args);
    }

    /**
     * With seconds above 0 the command (a -loop) is ended after that time.
     */
    public static CommandRunner run(int seconds, String command, String stdin, String... args) throws Exception {
        // Six fixed slots come before the caller's arguments: the java binary, application.home
        // set to the canonical current directory, the command's properties file, -cp, the class
        // path and the main class.
        String[] line = new String[args.length + 6];
        line[0] = System.getProperty("java.home") + "/bin/java";
        line[1] = "-Dapplication.home=" + new File(".").getCanonicalPath();
        line[2] = "-Dsystem.properties.xml=etc/" + command + "/system.properties.xml";
        line[3] = "-cp";
        line[4] = System.getProperty("java.class.path");
        line[5] = "application.startup.Start";
        System.arraycopy(args, 0, line, 6, args.length);
        // Output and error go to temporary files instead of pipes, so the child cannot stall on a
        // full pipe while the parent sleeps or waits; both files are deleted once they are read.
        File out = File.createTempFile("stdout", ".txt");
        File err = File.createTempFile("stderr", ".txt");
        Process p = new ProcessBuilder(line).redirectOutput(out).redirectError(err).start();
        // All of stdin is written at once and the stream is then closed, so a command that reads
        // standard input reaches end of stream.
        p.getOutputStream().write(stdin.getBytes("UTF-8"));
        p.getOutputStream().close();
        // A looping command never ends by itself, so it is destroyed after the given seconds;
        // waitFor then returns the exit status of the killed process.
        if (seconds > 0) {
            Thread.sleep(seconds * 1000L);
            p.destroy();
        }
        CommandRunner r = new CommandRunner();
        r.status = p.waitFor();
        r.out = read(new FileInputStream(out));
        r.err = read(new FileInputStream(err));
        out.delete();
        err.delete();
        return r;
    }

    /**
     * createTempFile reserves a unique name; deleting that file and creating a directory under the
     * same name gives each caller a fresh directory.
     */
    public static File tempDir() throws Exception {
        File dir = File.createTempFile("tellevia", "");
        dir.delete();
        dir.mkdirs();
        return dir;
    }

    public static File write(File dir, String name, String content) throws Exception {
        File f = new File(dir, name);
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f;
    }

    public static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        // Copies 4096-byte chunks until read stops returning a positive count, then closes the
        // stream.
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
