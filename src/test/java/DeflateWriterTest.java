/*
 * Checks that gzip output decompresses with java.util.zip back to the input for empty, short,
 * highly repetitive and far-matching data. It also checks that buildTree keeps code lengths within
 * 15 while still forming a complete code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class DeflateWriterTest {

    static byte[] gunzip(byte[] gz) throws Exception {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void gzipReadsBackToTheInput() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60000; i++) {
            text.append("line ").append(i).append(" of the file\n");
        }
        // noise repeated 32768 bytes later: matches at the window's full distance
        byte[] far = new byte[65536];
        for (int i = 0, seed = 1; i < 32768; i++) {
            seed = seed * 1103515245 + 12345;
            far[i] = far[i + 32768] = (byte)(seed >>> 16);
        }
        byte[][] inputs = { new byte[0], "a short text".getBytes("US-ASCII"),
                text.toString().getBytes("US-ASCII"), far };
        for (int i = 0; i < inputs.length; i++) {
            assertArrayEquals(inputs[i], gunzip(DeflateWriter.gzip(inputs[i])));
        }
        // The repetitive text must shrink to under a fifth of its size.
        assertTrue(DeflateWriter.gzip(inputs[2]).length * 5 < inputs[2].length);
    }

    @Test
    public void buildTreeKeepsLengthsWithinTheLimit() {
        HuffmanTree tree = new HuffmanTree(new DeflateWriter(), 286, 257, 15);
        int a = 1;
        int b = 1;
        // Fibonacci counts 1, 1, 2, 3 and so on would give an unlimited Huffman tree 19 levels
        // deep for 20 symbols, beyond the limit of 15.
        for (int i = 0; i < 20; i++) {
            tree.frequencies[i] = (short)a;
            int next = a + b;
            a = b;
            b = next;
        }
        tree.buildTree();

        long kraft = 0;
        for (int i = 0; i < 20; i++) {
            int length = tree.codeLengths[i];
            assertTrue(length >= 1 && length <= 15);
            kraft += 1 << (15 - length);
        }
        // A Kraft sum of exactly 2^15 means the lengths form a complete prefix code.
        assertEquals(1 << 15, kraft);
    }
}
