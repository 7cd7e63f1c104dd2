/*
 * Reads from one input stream and copies every byte it returns into an output stream. A null input
 * acts as an empty stream, and a null output turns off copying. When the input reaches its end,
 * the output is closed if closeOutput is set.
 */
package tellevia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * This class closes its output stream by default.
 */
public class TeeInputStream extends InputStream {
	private InputStream in;
	private OutputStream out;
	private boolean closeOutput = true;

	public TeeInputStream(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public TeeInputStream(InputStream in, OutputStream out,
						  boolean closeOutput) {
		this.in = in;
		this.out = out;
		this.closeOutput = closeOutput;
	}

	public int read() throws IOException {
		if(in != null) {
			int ret = in.read();
			if(out != null)
				if(ret != -1)
					out.write(ret);
				else if(closeOutput)
					out.close();
			return ret;
		}
		else return -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if(in != null) {
			int ret = in.read(b, off, len);
			if(out != null)
				if(ret != -1)
					out.write(b, off, ret);
				else if(closeOutput)
					out.close();
			return ret;
		}
		else return -1;
	}

	/**
	 * This is not an InputStream method; it only flushes the copy target.
	 */
	public void flush() throws IOException {
		if(out != null)
			out.flush();
	}

	/**
	 * Skipped bytes bypass the copy, so they never reach the output.
	 */
	public long skip(long n) throws IOException {
		if(in != null)
			return in.skip(n);
		else return 0;
	}

	public int available() throws IOException {
		if(in != null)
			return in.available();
		else return 0;
	}

	public void close() throws IOException {
		if(in != null)
			in.close();
		if(out != null && closeOutput)
			out.close();
	}

	public void mark(int readlimit) {
		if(in != null)
			in.mark(readlimit);
	}

	/**
	 * Bytes read again after reset are copied to the output a second time.
	 */
	public void reset() throws IOException {
		if(in != null)
			in.reset();
	}

	public boolean markSupported() {
		if(in != null)
			return in.markSupported();
		else return false;
	}
}
