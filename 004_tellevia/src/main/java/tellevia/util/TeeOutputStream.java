/*
 * Sends every write and flush to two output streams, first out1 and then out2; a null stream is
 * skipped. close() always closes out1, but closes out2 only when closeOutput2 is set.
 */
package tellevia.util;

import java.io.IOException;
import java.io.OutputStream;

/*
 * This class closes its output stream on close() method call by default.
 */
public class TeeOutputStream extends OutputStream {
	private OutputStream out1, out2;
	private boolean closeOutput2 = true;

	public TeeOutputStream(OutputStream out1, OutputStream out2) {
		this.out1 = out1;
		this.out2 = out2;
	}

	public TeeOutputStream(OutputStream out1, OutputStream out2,
						   boolean closeOutput2) {
		this.out1 = out1;
		this.out2 = out2;
		this.closeOutput2 = closeOutput2;
	}

	/**
	 * If out1 throws, out2 does not receive the byte.
	 */
	public void write(int b) throws IOException {
		if(out1 != null)
			out1.write(b);
		if(out2 != null)
			out2.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if(out1 != null)
			out1.write(b, off, len);
		if(out2 != null)
			out2.write(b, off, len);
	}

	public void flush() throws IOException {
		if(out1 != null)
			out1.flush();
		if(out2 != null)
			out2.flush();
	}

	/**
	 * An exception from out1.close() leaves out2 open.
	 */
	public void close() throws IOException {
		if(out1 != null)
			out1.close();
		if(out2 != null && closeOutput2)
			out2.close();
	}
}
