/**
 * Builds length-limited canonical Huffman codes from symbol frequencies and writes symbols, and
 * the table of their code lengths, as bits through the owner's output. buildTree turns the
 * frequencies into a tree and calls computeLengths, which caps each length at lengthLimit and
 * fills lengthCounts. assignCodes then turns those lengths into the codes that writeCode emits;
 * setCodes can supply codes and lengths directly instead. scanTree and sendTree walk codeLengths
 * identically, the first adding run symbols to another tree's frequencies and the second writing
 * them with that tree's codes, so that tree must get its codes between the two calls.
 */
final class HuffmanTree {
    
    /**
     * Per-symbol counts filled from outside; buildTree and totalBits read them.
     */
    short[] frequencies;
    private short[] codes;
    byte[] codeLengths;
    
    /**
     * lengthCounts[k] is the number of codes of length k + 1.
     */
    private int[] lengthCounts;
    private int minCodeCount;
    /**
     * Number of leading symbols that scanTree and sendTree cover.
     */
    int codeCount;
    private int lengthLimit;
    private final DeflateWriter owner;

    /**
     * minCodeCount is the lower bound for codeCount.
     */
    HuffmanTree(DeflateWriter owner, int numCodes, int minCodeCount, 
    int lengthLimit) {
        
        this.owner = owner;
        this.minCodeCount = minCodeCount;
        this.lengthLimit = lengthLimit;
        
        frequencies = new short[numCodes];
        lengthCounts = new int[lengthLimit];
    }

    /**
     * Drops codes and lengths, so writeCode needs fresh codes from assignCodes or setCodes after
     * this.
     */
    final void reset() {
        for (int i = 0; i < frequencies.length; i++) {
            frequencies[i] = 0;
        }
        codes = null;
        codeLengths = null;
    }

    final void writeCode(int symbol) {
        // The mask keeps the short code unsigned, so a code with its top bit set does not turn
        // negative.
        owner.output.writeBits(codes[symbol] & 0xffff, 
        codeLengths[symbol]);
    }

    final void setCodes(short[] codes, 
    byte[] codeLengths) {
        this.codes = codes;
        this.codeLengths = codeLengths;
    }

    public final void assignCodes() {
        // nextCode[k] holds the next free code of length k + 1, left-aligned in 16 bits.
        int[] nextCode = new int[this.lengthLimit];
        int code = 0;

        codes = new short[frequencies.length];

        for (int bits = 0; bits < this.lengthLimit; 
        bits++) {
            // A code of length L takes 1 << (16 − L) of the 16-bit space; lengths {1,2,2} give
            // start codes 0x0000 and 0x8000, then codes 0x0000, 0x8000 and 0xC000, i.e. 0, 10, 11.
            nextCode[bits] = code;
            code += lengthCounts[bits] << 
            (15 - bits);
        }

        // codes are stored bit-reversed for LSB-first output
        for (int i = 0; i < this.codeCount; i++) {
            int bits = codeLengths[i];
            // Symbols of length 0 get no code.
            if (bits > 0) {
                codes[i] = DeflateWriter.reverseBits
                (nextCode[bits - 1]);
                nextCode[bits - 1] += 1 << (16 - 
                bits);
            }
        }

    }

    /**
     * Reads the node array from buildTree with two slots per node: a leaf holds its symbol and −1,
     * an inner node holds its two child indices.
     */
    private void computeLengths(int[] heap) {
        codeLengths = new byte[frequencies.length];

        int numNodes = (heap.length / 2);
        int numLeafs = (numNodes + 1) / 2;
        int overflow = 0;
        int i;

        for (i = 0; i < this.lengthLimit; i++) {
            this.lengthCounts[i] = 0;
        }
        int[] bitLengths = new int[numNodes];
        // The root is the last node, at depth 0; children always have lower indices than their
        // parent, so the descending walk knows each depth before using it.
        bitLengths[numNodes - 1] = 0;
        for (i = numNodes - 1; i >= 0; i--) {
            if (heap[2 * i + 1] != -1) {
                int bits = bitLengths[i] + 1;
                // A depth past lengthLimit is clamped, and overflow counts how often that
                // happened.
                if (bits > this.lengthLimit) {
                    bits = this.lengthLimit;
                    overflow++;
                }
                bitLengths[heap[2 * i + 1]] = 
                bitLengths[heap[2 * i]] = bits;
            } else {
                int bits = bitLengths[i];
                this.lengthCounts[bits - 1]++;
                this.codeLengths[heap[2 * i]] = 
                (byte)(bitLengths[i]);
            }
        }
        if (overflow == 0) {
            return;
        }

        // move codes from shorter lengths down until no length exceeds the limit
        do {
            // Each pass takes a code from the longest length below lengthLimit that still has
            // codes and pushes it one level deeper, subtracting the freed code space from
            // overflow.
            int bits = this.lengthLimit - 1;
            while (this.lengthCounts[--bits] == 
            0) {
            }

            do {
                this.lengthCounts[bits]--;
                this.lengthCounts[++bits]++;
                overflow -= 1 << 
                (this.lengthLimit - 1 - bits);
            } while (overflow > 0 && bits < 
            this.lengthLimit - 1);
        } while (overflow > 0);

        // overflow is now zero or negative, so this moves that surplus of codes from length
        // lengthLimit up to lengthLimit − 1.
        this.lengthCounts[this.lengthLimit - 1] += overflow;
        this.lengthCounts[this.lengthLimit - 2] -= overflow;

        // reassign lengths to the leaves in tree order
        int nodePtr = 2 * numLeafs;
        // The counts are handed out again, longest length first, to leaves in the order their
        // parents were merged, so the earliest-merged leaves take the longest codes.
        for (int bits = this.lengthLimit; bits != 
        0; bits--) {
            int n = this.lengthCounts[bits - 1];
            while (n > 0) {
                // Slots from 2 * numLeafs on hold the child indices of the inner nodes in creation
                // order.
                int childPtr = 2 * heap[nodePtr++];
                if (heap[childPtr + 1] == -1) {
                    n--;
                    this.codeLengths[heap[childPtr]] = 
                    (byte)bits;
                }
            }
        }
    }

    final void buildTree() {

        int numSymbols = frequencies.length;
        int[] heap = new int[numSymbols];
        int heapLen = 0;
        int maxCode = 0;

        // Each used symbol is sifted up into a min-heap keyed by frequency, and maxCode ends as
        // the highest used symbol.
        for (int n = 0; n < numSymbols; n++) {
            int freq = frequencies[n];
            if (freq != 0) {
                int pos = heapLen++;
                int ppos;
                while (pos > 0 && frequencies[heap
                [ppos = (pos - 1) / 2]] > freq) {
                    heap[pos] = heap[ppos];
                    pos = ppos;
                }
                heap[pos] = n;

                maxCode = n;
            }
        }

        // a tree needs at least two leaves
        while (heapLen < 2) {
            // Example: if only symbol 5 is used, symbol 0 is added; if only 0, symbol 1 is added;
            // if none, both 1 and 2 are added.
            int node = maxCode < 2 ? ++maxCode : 
            0;
            heap[heapLen++] = node;
        }

        // Unused trailing symbols are left out, but codeCount never drops below minCodeCount.
        this.codeCount = Math.max(maxCode + 1, 
        this.minCodeCount);

        int numLeafs = heapLen;
        // n leaves give 2n − 1 nodes with two child slots each.
        int[] childs = new int[4 * heapLen - 2];
        int[] values = new int[2 * heapLen - 1];
        int numNodes = numLeafs;

        for (int i = 0; i < numLeafs; i++) {
            int n = heap[i];
            childs[2 * i] = n;
            childs[2 * i + 1] = -1;
            // A value is the frequency shifted left 8 with depth 0 in the low byte; heap now holds
            // node indices, and leaf i takes position i, so the heap order carries over.
            values[i] = frequencies[n] << 8;
            heap[i] = i;
        }

        // repeatedly merge the two lightest nodes; the low byte of a value holds the depth
        do {
            // Removes the minimum by moving the hole at the root down along the smaller children
            // to the bottom, then sifting the former last element up from there.
            int first = heap[0];
            int last = heap[--heapLen];

            int ppos = 0;
            int path = 1;

            while (path < heapLen) {
                if (path + 1 < heapLen && values[
                heap[path]] > values[heap[path + 
                1]]) {
                    path++;
                }

                heap[ppos] = heap[path];
                ppos = path;
                path = path * 2 + 1;
            }

            int lastVal = values[last];

            while ((path = ppos) > 0 && values[heap
            [ppos = (path - 1) / 2]] > lastVal) {
                heap[path] = heap[ppos];
            }
            heap[path] = last;

            // The second minimum stays at the root; the pass below removes it while inserting the
            // new node in its place.
            int second = heap[0];

            last = numNodes++;
            childs[2 * last] = first;
            childs[2 * last + 1] = second;
            // The low byte becomes the larger child depth plus one, since d1 + d2 − min + 1 = max
            // + 1; frequencies 3 and 5 at depth 0 give (8 << 8) + 1, so equal frequencies favour
            // the shallower node.
            int minDepth = Math.min(values[first] & 
            0xff, values[second] & 0xff);
            values[last] = values[first] + values[
            second] - minDepth + 1;

            ppos = 0;
            path = 1;

            while (path < heapLen) {
                if (path + 1 < heapLen && values[
                heap[path]] > values[heap[path + 
                1]]) {
                    path++;
                }

                heap[ppos] = heap[path];
                ppos = path;
                path = path * 2 + 1;
            }

            lastVal = values[last];

            while ((path = ppos) > 0 && values[heap
            [ppos = (path - 1) / 2]] > lastVal) {
                heap[path] = heap[ppos];
            }
            heap[path] = last;
        } while (heapLen > 1);

        // The root must be the last node created, index 2n − 2.
        if (heap[0] != childs.length / 2 - 1) {
            throw new RuntimeException("Weird!");
        }

        computeLengths(childs);
    }

    final int totalBits() {
        // Sum of frequency times code length; needs codeLengths from buildTree or setCodes.
        int bits = 0;
        for (int i = 0; i < frequencies.length; 
        i++) {
            bits += frequencies[i] * codeLengths[
            i];
        }
        return bits;
    }

    final void scanTree(HuffmanTree blTree) {
        byte lastlevel = -1;

        int i = 0;
        while (i < this.codeCount) {
            int count = 1;
            int nextlevel;
            int maxcount;
            // Zero runs may reach 138 entries, while runs of a non-zero length cover at most 6
            // repeats.
            if ((nextlevel = codeLengths[i]) == 
            0) {
                maxcount = 138;
            } else {
                maxcount = 6;
                // A new non-zero length is counted once as a literal, and its repeats are then
                // counted from 0; five 4s give one literal 4 plus a 16 for four repeats.
                if (lastlevel != nextlevel) {
                    blTree.frequencies[nextlevel]++;
                    count = 0;
                }
            }

            lastlevel = (byte)nextlevel;
            i++;

            while (i < this.codeCount && lastlevel == 
            codeLengths[i]) {
                i++;
                count++;
                if (count >= maxcount) {
                    break;
                }
            }

            // 16 repeats the previous length, 17 and 18 encode runs of zeros
            if (count < 3) {
                // Runs shorter than 3 are counted as plain length symbols.
                blTree.frequencies[lastlevel] += count;
            } else if (lastlevel != 0) {
                blTree.frequencies[16]++;
            } else if (count <= 10) {
                blTree.frequencies[17]++;
            } else {
                blTree.frequencies[18]++;
            }
        }
    }

    /**
     * Must take exactly the run decisions scanTree took, so each symbol written here has a code in
     * blTree.
     */
    final void sendTree(HuffmanTree blTree) {
        byte lastlevel = -1;

        int i = 0;
        while (i < this.codeCount) {
            int count = 1;
            int nextlevel;
            int maxcount;
            if ((nextlevel = codeLengths[i]) == 
            0) {
                maxcount = 138;
            } else {
                maxcount = 6;
                if (lastlevel != nextlevel) {
                    blTree.writeCode(nextlevel);
                    count = 0;
                }
            }

            lastlevel = (byte)nextlevel;
            i++;

            while (i < this.codeCount && lastlevel == 
            codeLengths[i]) {
                i++;
                count++;
                if (count >= maxcount) {
                    break;
                }
            }

            if (count < 3) {
                while (count-- > 0) {
                    blTree.writeCode(lastlevel);
                }
            } else if (lastlevel != 0) {
                blTree.writeCode(16);
                // Extra bits hold the run size: 16 carries 3–6 repeats in 2 bits, 17 carries 3–10
                // zeros in 3 bits, 18 carries 11–138 zeros in 7 bits.
                this.owner.output.writeBits(
                count - 3, 2);
            } else if (count <= 10) {
                blTree.writeCode(17);
                this.owner.output.writeBits(
                count - 3, 3);
            } else {
                blTree.writeCode(18);
                this.owner.output.writeBits(
                count - 11, 7);
            }
        }
    }
}
