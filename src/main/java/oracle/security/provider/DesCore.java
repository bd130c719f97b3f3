/*
 * Runs one 64-bit DES block through sixteen Feistel rounds. expandKey turns an 8-byte key into the
 * subkey array once, and cryptBlock then transforms blocks in place with it; the direction depends
 * only on the order in which expandKey stored the round keys. The static block derives two lookup
 * tables from the standard tables before any call, and permute is the one routine that applies
 * every bit-selection table.
 */
package oracle.security.provider;

/**
 * The DES block transform of FIPS 46-3. Bits are numbered from 1 at the most significant bit,
 * as the standard's tables number them. A subkey array holds the 16 round keys, each as eight
 * 6-bit groups, one per S-box, in the order the rounds use them.
 */
final class DesCore {

    /**
     * Each entry names the input bit that lands at that output position, and every table given to
     * permute is read this way.
     */
    private static final int[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    private static final int[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    /**
     * No entry is a multiple of 8, so the low bit of each key byte, the parity bit, never reaches
     * the key schedule.
     */
    private static final int[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    private static final int[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    /**
     * The rotations add up to 28, so C and D come back to where they started after the last round.
     */
    private static final int[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    private static final int[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    // The final permutation, the inverse of IP
    private static final int[] FP = new int[64];
    // Each S-box with P applied to its output, indexed by the 6-bit input
    private static final int[][] SP = new int[8][64];

    static {
        for (int i = 0; i < 64; i++) {
            // Output position 1 of IP takes input bit 58, so output position 58 of FP takes input
            // bit 1, which sets FP[57] to 1.
            FP[IP[i] - 1] = i + 1;
        }
        for (int j = 0; j < 8; j++) {
            for (int v = 0; v < 64; v++) {
                // The outer bits of the 6-bit input pick the row and the middle four pick the
                // column: v = 33 (100001) gives row 3, column 0.
                int row = ((v >> 4) & 2) | (v & 1);
                int s = S[j][row * 16 + ((v >> 1) & 0xF)];
                // The 4-bit output goes to its own nibble, box 0 highest, before P. P only moves
                // bits, so ORing the eight SP entries equals P applied to the joined S-box output.
                SP[j][v] = (int) permute((long) s << (28 - 4 * j), 32, P);
            }
        }
    }

    private DesCore() {
    }

    /**
     * Builds the result from its most significant bit, one table entry per output bit, where input
     * bit 1 is bit inBits - 1.
     */
    private static long permute(long in, int inBits, int[] table) {
        long out = 0;
        for (int i = 0; i < table.length; i++) {
            out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
        }
        return out;
    }

    /**
     * Reads the first eight bytes big-endian and ignores any later bytes.
     */
    private static long toLong(byte[] b) {
        long x = 0;
        for (int i = 0; i < 8; i++) {
            x = (x << 8) | (b[i] & 0xFF);
        }
        return x;
    }

    static int[] expandKey(byte[] key, boolean encrypt) {
        int[] subkeys = new int[16 * 8];
        // The 56 selected bits split into C, the upper 28, and D, the lower 28.
        long cd = permute(toLong(key), 64, PC1);
        int c = (int) (cd >>> 28);
        int d = (int) cd & 0xFFFFFFF;
        for (int round = 0; round < 16; round++) {
            int n = SHIFTS[round];
            c = ((c << n) | (c >>> (28 - n))) & 0xFFFFFFF;
            d = ((d << n) | (d >>> (28 - n))) & 0xFFFFFFF;
            long k = permute(((long) c << 28) | d, 56, PC2);
            // Decryption stores the same round keys in reverse order, so cryptBlock runs unchanged
            // in both directions.
            int at = (encrypt ? round : 15 - round) * 8;
            for (int j = 0; j < 8; j++) {
                // Group j takes bits 47 - 6j down to 42 - 6j of the 48-bit key, so group 0 is the
                // top six bits.
                subkeys[at + j] = (int) (k >>> (42 - 6 * j)) & 0x3F;
            }
        }
        return subkeys;
    }

    /**
     * Works on block[0..7] in place and needs the 128-entry subkey array from expandKey.
     */
    static void cryptBlock(byte[] block, int[] subkeys) {
        long x = permute(toLong(block), 64, IP);
        int l = (int) (x >>> 32);
        int r = (int) x;
        for (int round = 0; round < 16; round++) {
            int f = 0;
            for (int j = 0; j < 8; j++) {
                // E takes six bits of r for S-box j, starting one bit before bit 4j + 1
                int e = Integer.rotateLeft(r, 4 * j - 1) >>> 26;
                // For j = 0 the rotation is one place right, so the top six bits are r's last bit
                // followed by its first five.
                f |= SP[j][e ^ subkeys[round * 8 + j]];
            }
            int t = l ^ f;
            l = r;
            r = t;
        }
        // The halves go in as r then l, which undoes the swap made by the last round; masking l
        // keeps its sign from filling the upper half.
        x = permute(((long) r << 32) | (l & 0xFFFFFFFFL), 64, FP);
        for (int i = 7; i >= 0; i--) {
            block[i] = (byte) x;
            x >>>= 8;
        }
    }
}
