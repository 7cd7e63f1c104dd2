/*
 * Checks that testutil.isSameFile in binary mode finds a match between a file holding abcd and a
 * stream that delivers the bytes in two parts, ab then cd. It also checks that a stream whose last
 * byte differs is reported as different.
 */
package tellevia.test;

import tellevia.main.CommandRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;

import junit.framework.TestCase;

public class TestutilTest extends TestCase {
    public void testBinaryCompareOfAStreamReadInShortChunks() throws Exception {
        File file = CommandRunner.write(CommandRunner.tempDir(), "res.bin", "abcd");
        SequenceInputStream chunked = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()),
                                                              new ByteArrayInputStream("cd".getBytes()));
        assertTrue(testutil.isSameFile(chunked, file.getPath(), testutil.MODE_BINARY));
        assertFalse(testutil.isSameFile(new ByteArrayInputStream("abce".getBytes()), file.getPath(), testutil.MODE_BINARY));
    }
}
