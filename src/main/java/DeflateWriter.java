/*
 * Compresses a byte array into an in-memory gzip file. gzip writes the header, and deflate finds
 * greedy LZ77 matches through hash chains and gathers up to 16384 symbols per block with their
 * counts. writeBlock prices each block in fixed and dynamic Huffman codes and writes the smaller
 * one, fixed on a tie, through the shared BitOutput; gzip then adds the CRC-32 and length trailer.
 * startBlock clears the per-block counts before each block fills.
 */
import java.io.ByteArrayOutputStream;

/**
 * Deflate (RFC 1951) in a gzip file (RFC 1952): LZ77 over a 32 KiB window, then each block in
 * dynamic or fixed Huffman codes, whichever is smaller.
 */
final class DeflateWriter {

    /**
     * Bits packed least significant bit first, as deflate wants them.
     */
    static final class BitOutput {
        private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * Pending bits, lowest first; only the low bitCount bits count, and bitCount is below 8
         * between calls.
         */
        private int bitBuffer;
        private int bitCount;

        /**
         * value must fit in count bits, or its high bits would spill into later fields. For
         * example, writeBits(5, 3) on an empty buffer leaves bitBuffer 5 and bitCount 3 and writes
         * no byte.
         */
        final void writeBits(int value, int count) {
            bitBuffer |= value << bitCount;
            bitCount += count;
            while (bitCount >= 8) {
                bytes.write(bitBuffer);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }

        /**
         * Pads the last partial byte with zeros.
         */
        final void flush() {
            if (bitCount > 0) {
                writeBits(0, 8 - bitCount);
            }
        }

        /**
         * Writes the low bytes of value, least significant first; call after flush.
         */
        final void writeBytes(int value, int count) {
            // Bytes bypass bitBuffer, so any pending bits would land after them;
            // writeBytes(0x00088b1f, 4) gives 1f 8b 08 00.
            for (int i = 0; i < count; i++) {
                bytes.write(value >>> (8 * i));
            }
        }
    }

    private static final int WINDOW_SIZE = 32768;
    private static final int WINDOW_MASK = WINDOW_SIZE - 1;
    private static final int HASH_SIZE = 32768;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    private static final int MAX_CHAIN = 128;
    private static final int BLOCK_SYMBOLS = 16384;

    /**
     * Order in which the code-length tree's lengths are sent.
     */
    private static final int[] BL_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13,
            2, 14, 1, 15 };

    /**
     * LENGTH_BASE[c] is the shortest length for code c, sent as symbol 257 + c, and
     * DISTANCE_BASE[d] is the shortest distance for code d; the offset from the base goes in extra
     * bits.
     */
    private static final int[] LENGTH_BASE = new int[29];
    private static final int[] DISTANCE_BASE = new int[30];
    private static final int[] CRC_TABLE = new int[256];

    private static final short[] FIXED_LITERAL_CODES = new short[288];
    private static final byte[] FIXED_LITERAL_LENGTHS = new byte[288];
    private static final short[] FIXED_DISTANCE_CODES = new short[30];
    private static final byte[] FIXED_DISTANCE_LENGTHS = new byte[30];

    static {
        // Each base adds the count its predecessor's extra bits cover: codes 0-7 give 3 to 10,
        // then 11, 13, 15, 17 with one bit, up to 227 at code 27.
        int base = 3;
        for (int c = 0; c < 29; c++) {
            LENGTH_BASE[c] = base;
            base += 1 << lengthExtraBits(c);
        }
        // 258 has a code of its own with no extra bits.
        LENGTH_BASE[28] = MAX_MATCH;
        base = 1;
        for (int d = 0; d < 30; d++) {
            DISTANCE_BASE[d] = base;
            base += 1 << distanceExtraBits(d);
        }

        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }

        // RFC 1951, 3.2.6: the codes are given here left-aligned in 16 bits, as assignCodes
        // hands them to reverseBits.
        for (int i = 0; i < 288; i++) {
            int code;
            int bits;
            if (i < 144) {
                code = 0x30 + i;
                bits = 8;
            } else if (i < 256) {
                code = 0x190 + i - 144;
                bits = 9;
            } else if (i < 280) {
                code = i - 256;
                bits = 7;
            } else {
                code = 0xc0 + i - 280;
                bits = 8;
            }
            // Literal 65 has code 0x71 in 8 bits; shifted to 0x7100 and reversed, it is 0x8e in
            // the low byte, the same bits in the order BitOutput sends them.
            FIXED_LITERAL_CODES[i] = reverseBits(code << (16 - bits));
            FIXED_LITERAL_LENGTHS[i] = (byte)bits;
        }
        for (int i = 0; i < 30; i++) {
            FIXED_DISTANCE_CODES[i] = reverseBits(i << 11);
            FIXED_DISTANCE_LENGTHS[i] = 5;
        }
    }

    BitOutput output = new BitOutput();

    /**
     * The sizes match deflate's alphabets: 286 literal/length, 30 distance and 19 code-length
     * symbols, with code lengths capped at 15 and 7.
     */
    private HuffmanTree literalTree = new HuffmanTree(this, 286, 257, 15);
    private HuffmanTree distanceTree = new HuffmanTree(this, 30, 1, 15);
    private HuffmanTree blTree = new HuffmanTree(this, 19, 4, 7);

    /**
     * The block's symbols: a literal byte or a match length, and the match distance, 0 for a
     * literal. Distances up to 32768 are read back masked.
     */
    private short[] values = new short[BLOCK_SYMBOLS];
    private short[] distances = new short[BLOCK_SYMBOLS];
    private int symbolCount;
    private int extraBits;

    /**
     * Returns the gzip file that holds data.
     */
    static byte[] gzip(byte[] data) {
        DeflateWriter writer = new DeflateWriter();
        BitOutput out = writer.output;

        // ID1, ID2, deflate, no flags, no time, no extra flags, unknown OS
        out.writeBytes(0x00088b1f, 4);
        out.writeBytes(0, 4);
        out.writeBytes(0xff00, 2);

        writer.deflate(data);
        out.flush();

        int crc = 0xffffffff;
        for (int i = 0; i < data.length; i++) {
            crc = CRC_TABLE[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        out.writeBytes(~crc, 4);
        out.writeBytes(data.length, 4);
        return out.bytes.toByteArray();
    }

    /**
     * Reverses the low 16 bits.
     */
    static short reverseBits(int value) {
        int reversed = 0;
        for (int i = 0; i < 16; i++) {
            reversed = (reversed << 1) | ((value >> i) & 1);
        }
        return (short)reversed;
    }

    private static int lengthExtraBits(int code) {
        // Codes 8-11 carry 1 extra bit, 12-15 carry 2, up to 24-27 with 5; code 28, length 258,
        // carries none.
        return code < 8 || code == 28 ? 0 : (code - 4) / 4;
    }

    private static int distanceExtraBits(int code) {
        return code < 4 ? 0 : code / 2 - 1;
    }

    private static int lengthCode(int length) {
        // Scans down to the first base not above length: for 20 it passes 23 at code 13 and stops
        // at code 12, base 19, leaving 1 in 2 extra bits.
        int code = 28;
        while (LENGTH_BASE[code] > length) {
            code--;
        }
        return code;
    }

    private static int distanceCode(int distance) {
        int code = 29;
        while (DISTANCE_BASE[code] > distance) {
            code--;
        }
        return code;
    }

    private static int hash(byte[] data, int pos) {
        // Folds the three bytes at pos into 15 bits, so pos + 2 must be inside data.
        return (((data[pos] & 0xff) << 10) ^ ((data[pos + 1] & 0xff) << 5)
                ^ (data[pos + 2] & 0xff)) & (HASH_SIZE - 1);
    }

    private void deflate(byte[] data) {
        // head holds the newest position per hash, -1 for none; prev links a position to the
        // previous one with the same hash.
        int[] head = new int[HASH_SIZE];
        int[] prev = new int[WINDOW_SIZE];
        for (int i = 0; i < HASH_SIZE; i++) {
            head[i] = -1;
        }

        startBlock();
        int pos = 0;
        while (pos < data.length) {
            int bestLength = 0;
            int bestDistance = 0;

            // Fewer than 3 remaining bytes can neither match nor be hashed, so they become
            // literals.
            if (pos + MIN_MATCH <= data.length) {
                int maxLength = Math.min(MAX_MATCH, data.length - pos);
                int candidate = head[hash(data, pos)];
                int chain = MAX_CHAIN;

                // Walks from the newest to the oldest candidate, stopping at the chain's end, at
                // more than 32768 bytes back, or after MAX_CHAIN tries.
                while (candidate >= 0 && pos - candidate <= WINDOW_SIZE && chain-- > 0) {
                    int length = 0;
                    // The match may run into bytes from pos onward, an overlap deflate allows;
                    // maxLength keeps it inside data.
                    while (length < maxLength && data[candidate + length] == data[pos + length]) {
                        length++;
                    }
                    if (length > bestLength) {
                        bestLength = length;
                        bestDistance = pos - candidate;
                        if (length == maxLength) {
                            break;
                        }
                    }
                    candidate = prev[candidate & WINDOW_MASK];
                }
            }

            int advance = 1;
            if (bestLength >= MIN_MATCH) {
                addSymbol(bestLength, bestDistance);
                advance = bestLength;
            } else {
                addSymbol(data[pos] & 0xff, 0);
            }
            // every position passed, matched ones too, enters the chains
            for (int p = pos; p < pos + advance && p + MIN_MATCH <= data.length; p++) {
                int h = hash(data, p);
                prev[p & WINDOW_MASK] = head[h];
                head[h] = p;
            }
            pos += advance;

            // A full block is written as non-final. The final block after the loop is written even
            // when empty, so empty input gives one block holding only end-of-block.
            if (symbolCount == BLOCK_SYMBOLS) {
                writeBlock(false);
                startBlock();
            }
        }
        writeBlock(true);
    }

    private void startBlock() {
        literalTree.reset();
        distanceTree.reset();
        blTree.reset();
        symbolCount = 0;
        extraBits = 0;
    }

    private void addSymbol(int value, int distance) {
        values[symbolCount] = (short)value;
        distances[symbolCount++] = (short)distance;
        if (distance == 0) {
            // Counts go under the symbol writeBlock will send: the byte for a literal, 257 +
            // length code for a match.
            literalTree.frequencies[value]++;
        } else {
            int lengthCode = lengthCode(value);
            int distanceCode = distanceCode(distance);
            literalTree.frequencies[257 + lengthCode]++;
            distanceTree.frequencies[distanceCode]++;
            extraBits += lengthExtraBits(lengthCode) + distanceExtraBits(distanceCode);
        }
    }

    private void writeBlock(boolean last) {
        // Counts the end-of-block symbol, sent once after the block's symbols.
        literalTree.frequencies[256]++;

        literalTree.setCodes(FIXED_LITERAL_CODES, FIXED_LITERAL_LENGTHS);
        distanceTree.setCodes(FIXED_DISTANCE_CODES, FIXED_DISTANCE_LENGTHS);
        // 3 header bits, the symbols priced with the fixed codes just set, and the extra bits.
        int fixedBits = 3 + literalTree.totalBits() + distanceTree.totalBits() + extraBits;

        // buildTree replaces the fixed codes with ones built from the counts; the scanTree calls
        // feed blTree, whose counts are then read by blTree.buildTree and the cost below, so the
        // order matters.
        literalTree.buildTree();
        distanceTree.buildTree();
        literalTree.scanTree(blTree);
        distanceTree.scanTree(blTree);
        blTree.buildTree();

        // at least 4 code-length lengths are sent, trailing zeros in BL_ORDER left out
        int blCount = 19;
        while (blCount > 4 && blTree.codeLengths[BL_ORDER[blCount - 1]] == 0) {
            blCount--;
        }
        // 3 header bits, 14 for the HLIT, HDIST and HCLEN fields, 3 per sent length, the coded
        // lengths with 2, 3 and 7 extra bits for repeat codes 16, 17 and 18, then the symbols and
        // extra bits.
        int dynamicBits = 3 + 14 + 3 * blCount + blTree.totalBits()
                + 2 * blTree.frequencies[16] + 3 * blTree.frequencies[17]
                + 7 * blTree.frequencies[18] + literalTree.totalBits()
                + distanceTree.totalBits() + extraBits;

        if (dynamicBits < fixedBits) {
            // BFINAL is the low bit and BTYPE the next two: 5 is final dynamic, 4 dynamic, 3 final
            // fixed, 2 fixed.
            output.writeBits(last ? 5 : 4, 3);
            output.writeBits(literalTree.codeCount - 257, 5);
            output.writeBits(distanceTree.codeCount - 1, 5);
            output.writeBits(blCount - 4, 4);
            for (int i = 0; i < blCount; i++) {
                output.writeBits(blTree.codeLengths[BL_ORDER[i]], 3);
            }
            // blTree's codes are assigned first, since sendTree writes the other trees' lengths
            // with them.
            blTree.assignCodes();
            literalTree.assignCodes();
            distanceTree.assignCodes();
            literalTree.sendTree(blTree);
            distanceTree.sendTree(blTree);
        } else {
            output.writeBits(last ? 3 : 2, 3);
            // buildTree overwrote the fixed codes, so they are set again.
            literalTree.setCodes(FIXED_LITERAL_CODES, FIXED_LITERAL_LENGTHS);
            distanceTree.setCodes(FIXED_DISTANCE_CODES, FIXED_DISTANCE_LENGTHS);
        }

        for (int i = 0; i < symbolCount; i++) {
            int distance = distances[i] & 0xffff;
            if (distance == 0) {
                literalTree.writeCode(values[i]);
            } else {
                int length = values[i];
                int lengthCode = lengthCode(length);
                literalTree.writeCode(257 + lengthCode);
                output.writeBits(length - LENGTH_BASE[lengthCode], lengthExtraBits(lengthCode));
                int distanceCode = distanceCode(distance);
                distanceTree.writeCode(distanceCode);
                output.writeBits(distance - DISTANCE_BASE[distanceCode],
                        distanceExtraBits(distanceCode));
            }
        }
        literalTree.writeCode(256);
    }
}
