package tellevia.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes reads through and ignores close, so a parser that closes its input leaves the
 * underlying stream (a socket's) open.
 */
public class CloseIgnoreInputStream extends FilterInputStream {

    public CloseIgnoreInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
    }
}
