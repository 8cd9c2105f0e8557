/*
 * Computes the MD5 digest of a string and returns it as 32 lower-case hex characters.
 * hexDigest(String) resets the state and feeds the string's bytes to update. update fills the
 * 64-byte buffer and runs transform on each complete block. finish then appends padding and the
 * bit length and writes the state words into digest. The state, count, buffer and digest arrays
 * are shared instance fields, so one instance must not hash two strings at once, and reset must
 * run before each new input, which hexDigest does.
 */
package unnamed;

public class Md5 {

    /**
     * The four chaining words; only their low 32 bits reach the digest, since encodeLongs writes
     * four bytes per word.
     */
    private long[] state = new long[4];
    /**
     * Message length in bits, low word in count[0] with its overflow carried into count[1].
     */
    private long[] count = new long[2];
    /**
     * Holds input bytes that do not yet fill a 64-byte block; count[0] tells how many are pending.
     */
    private byte[] buffer = new byte[64];

    /**
     * Holds the most recent result of hexDigest(String); it is rebuilt from scratch on each call.
     */
    public String hexDigest;


    public String hexDigest(String input) {
        reset();
        // getBytes() with no argument uses the platform's default charset, so the same text can
        // hash differently where defaults differ.
        byte[] bytes = input.getBytes();
        update(bytes, bytes.length);
        finish();
        hexDigest = "";
        // Each of the 16 digest bytes becomes two hex characters, so the result is 32 characters
        // long.
        for (int i = 0; i < 16; i++) {
            hexDigest += byteToHex(digest[i]);
        }
        return hexDigest;
    }

    /**
     * Padding source for finish: one 0x80 byte marking the end of the message, then zeros; finish
     * takes 1 to 64 bytes from it.
     */
    private final static byte[] PADDING
            = {
                    (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };


    public Md5() {
        reset();
    }

    /**
     * Loads the fixed MD5 starting values and zeroes the bit count. The buffer is not cleared;
     * with count at zero, update writes from offset 0, so stale bytes are overwritten before any
     * block is transformed.
     */
    private void reset() {
        count[0] = 0;
        count[1] = 0;

        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }



    /**
     * Takes each bit from y where x has a 1 and from z where x has a 0.
     */
    private long boolF(long x, long y, long z) {
        return (x & y) | (~x & z);
    }

    /**
     * Takes each bit from x where z has a 1 and from y where z has a 0.
     */
    private long boolG(long x, long y, long z) {
        return (x & z) | (y & ~z);
    }

    private long boolH(long x, long y, long z) {
        return x ^ y ^ z;
    }

    private long boolI(long x, long y, long z) {
        return y ^ (x | ~z);
    }



    /**
     * Adds a, the round function of b, c and d, a message word x and a constant t, rotates the low
     * 32 bits left by s, then adds b; the three steps below differ only in their function. The int
     * casts make the shift pair a 32-bit rotation: 0x80000001 rotated by 1 gives 0x00000003.
     */
    private long ffStep(long a, long b, long c, long d, long x, long s,
            long t) {
        long temp;
        temp = (a + (boolF(b, c, d) + x + t));
        return ((int) temp << (int) s | (int) temp >>> (int) (32 - s)) + b;
    }

    private long ggStep(long a, long b, long c, long d, long x, long s,
            long t) {
        long temp;
        temp = a + (boolG(b, c, d) + x + t);
        return ((int) temp << (int) s | (int) temp >>> (int) (32 - s)) + b;
    }

    private long hhStep(long a, long b, long c, long d, long x, long s,
            long t) {
        long temp;
        temp = a + (boolH(b, c, d) + x + t);
        return ((int) temp << (int) s | (int) temp >>> (int) (32 - s)) + b;
    }

    private long iiStep(long a, long b, long c, long d, long x, long s,
            long t) {
        long temp;
        temp = a + (boolI(b, c, d) + x + t);
        return ((int) temp << (int) s | (int) temp >>> (int) (32 - s)) + b;
    }

    private void update(byte[] input, int inputLen) {
        int index, partLen;
        int i, start;
        byte block[] = new byte[64];
        // Bytes already waiting in the buffer, the byte count mod 64: after 70 bytes count[0] is
        // 560 and index is 6.
        index = (int) (count[0] >>> 3) & 0x3F;
        // If adding the new bits makes the low word wrap to a smaller value, a carry goes into
        // count[1]; the next line adds the high bits lost by shifting inputLen left by 3.
        if ((count[0] += (inputLen << 3)) < (inputLen << 3)) {
            count[1]++;
        }
        count[1] += (inputLen >>> 29);
        partLen = 64 - index;
        // With index 10 and 100 new bytes, partLen is 54: those 54 bytes complete the buffer and
        // are transformed, no further full block fits since 54 + 63 is not below 100, and the last
        // 46 bytes go to buffer offset 0.
        if (inputLen >= partLen) {
            copyBytes(buffer, input, index, 0, partLen);
            transform(buffer);
            for (i = partLen; i + 63 < inputLen; i += 64) {
                copyBytes(block, input, 0, i, 64);
                transform(block);
            }
            index = 0;
        } else {
            i = 0;
        }
        // Keeps the leftover tail for the next call; when no block was completed, i is 0 and the
        // whole input is appended at index.
        copyBytes(buffer, input, index, i, inputLen - i);
    }

    private void finish() {
        byte bits[] = new byte[8];
        int index, padLen;
        // The length is encoded before padding because the two update calls below also raise
        // count.
        encodeLongs(bits, count, 8);
        index = (int) (count[0] >>> 3) & 0x3f;
        // Pads so 56 bytes of the last block are filled before the 8 length bytes. For "abc",
        // index is 3 and padLen 53, giving one 64-byte block; with index 60, padLen is 60 and two
        // blocks are processed.
        padLen = (index < 56) ? (56 - index) : (120 - index);
        update(PADDING, padLen);
        update(bits, 8);
        encodeLongs(digest, state, 16);
    }

    private void copyBytes(byte[] b1, byte[] b2, int off1, int off2, int len) {
        for (int i = 0; i < len; i++) {
            b1[off1 + i] = b2[off2 + i];
        }
    }

    private void transform(byte[] block) {
        // Works on copies of the state and adds them back at the end, so each block chains onto
        // the previous result.
        long a = state[0], b = state[1], c = state[2], d = state[3];
        long[] x = new long[16];

        // Splits the 64-byte block into 16 little-endian words.
        decodeBytes(x, block, 64);

        // Four rounds of 16 steps, each round with its own function and order of message words;
        // the roles of a, b, c and d rotate on every step.
        a = ffStep(a, b, c, d, x[0], 7, 0xd76aa478L);
        d = ffStep(d, a, b, c, x[1], 12, 0xe8c7b756L);
        c = ffStep(c, d, a, b, x[2], 17, 0x242070dbL);
        b = ffStep(b, c, d, a, x[3], 22, 0xc1bdceeeL);
        a = ffStep(a, b, c, d, x[4], 7, 0xf57c0fafL);
        d = ffStep(d, a, b, c, x[5], 12, 0x4787c62aL);
        c = ffStep(c, d, a, b, x[6], 17, 0xa8304613L);
        b = ffStep(b, c, d, a, x[7], 22, 0xfd469501L);
        a = ffStep(a, b, c, d, x[8], 7, 0x698098d8L);
        d = ffStep(d, a, b, c, x[9], 12, 0x8b44f7afL);
        c = ffStep(c, d, a, b, x[10], 17, 0xffff5bb1L);
        b = ffStep(b, c, d, a, x[11], 22, 0x895cd7beL);
        a = ffStep(a, b, c, d, x[12], 7, 0x6b901122L);
        d = ffStep(d, a, b, c, x[13], 12, 0xfd987193L);
        c = ffStep(c, d, a, b, x[14], 17, 0xa679438eL);
        b = ffStep(b, c, d, a, x[15], 22, 0x49b40821L);

        a = ggStep(a, b, c, d, x[1], 5, 0xf61e2562L);
        d = ggStep(d, a, b, c, x[6], 9, 0xc040b340L);
        c = ggStep(c, d, a, b, x[11], 14, 0x265e5a51L);
        b = ggStep(b, c, d, a, x[0], 20, 0xe9b6c7aaL);
        a = ggStep(a, b, c, d, x[5], 5, 0xd62f105dL);
        d = ggStep(d, a, b, c, x[10], 9, 0x02441453L);
        c = ggStep(c, d, a, b, x[15], 14, 0xd8a1e681L);
        b = ggStep(b, c, d, a, x[4], 20, 0xe7d3fbc8L);
        a = ggStep(a, b, c, d, x[9], 5, 0x21e1cde6L);
        d = ggStep(d, a, b, c, x[14], 9, 0xc33707d6L);
        c = ggStep(c, d, a, b, x[3], 14, 0xf4d50d87L);
        b = ggStep(b, c, d, a, x[8], 20, 0x455a14edL);
        a = ggStep(a, b, c, d, x[13], 5, 0xa9e3e905L);
        d = ggStep(d, a, b, c, x[2], 9, 0xfcefa3f8L);
        c = ggStep(c, d, a, b, x[7], 14, 0x676f02d9L);
        b = ggStep(b, c, d, a, x[12], 20, 0x8d2a4c8aL);

        a = hhStep(a, b, c, d, x[5], 4, 0xfffa3942L);
        d = hhStep(d, a, b, c, x[8], 11, 0x8771f681L);
        c = hhStep(c, d, a, b, x[11], 16, 0x6d9d6122L);
        b = hhStep(b, c, d, a, x[14], 23, 0xfde5380cL);
        a = hhStep(a, b, c, d, x[1], 4, 0xa4beea44L);
        d = hhStep(d, a, b, c, x[4], 11, 0x4bdecfa9L);
        c = hhStep(c, d, a, b, x[7], 16, 0xf6bb4b60L);
        b = hhStep(b, c, d, a, x[10], 23, 0xbebfbc70L);
        a = hhStep(a, b, c, d, x[13], 4, 0x289b7ec6L);
        d = hhStep(d, a, b, c, x[0], 11, 0xeaa127faL);
        c = hhStep(c, d, a, b, x[3], 16, 0xd4ef3085L);
        b = hhStep(b, c, d, a, x[6], 23, 0x04881d05L);
        a = hhStep(a, b, c, d, x[9], 4, 0xd9d4d039L);
        d = hhStep(d, a, b, c, x[12], 11, 0xe6db99e5L);
        c = hhStep(c, d, a, b, x[15], 16, 0x1fa27cf8L);
        b = hhStep(b, c, d, a, x[2], 23, 0xc4ac5665L);

        a = iiStep(a, b, c, d, x[0], 6, 0xf4292244L);
        d = iiStep(d, a, b, c, x[7], 10, 0x432aff97L);
        c = iiStep(c, d, a, b, x[14], 15, 0xab9423a7L);
        b = iiStep(b, c, d, a, x[5], 21, 0xfc93a039L);
        a = iiStep(a, b, c, d, x[12], 6, 0x655b59c3L);
        d = iiStep(d, a, b, c, x[3], 10, 0x8f0ccc92L);
        c = iiStep(c, d, a, b, x[10], 15, 0xffeff47dL);
        b = iiStep(b, c, d, a, x[1], 21, 0x85845dd1L);
        a = iiStep(a, b, c, d, x[8], 6, 0x6fa87e4fL);
        d = iiStep(d, a, b, c, x[15], 10, 0xfe2ce6e0L);
        c = iiStep(c, d, a, b, x[6], 15, 0xa3014314L);
        b = iiStep(b, c, d, a, x[13], 21, 0x4e0811a1L);
        a = iiStep(a, b, c, d, x[4], 6, 0xf7537e82L);
        d = iiStep(d, a, b, c, x[11], 10, 0xbd3af235L);
        c = iiStep(c, d, a, b, x[2], 15, 0x2ad7d2bbL);
        b = iiStep(b, c, d, a, x[9], 21, 0xeb86d391L);

        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Writes len bytes, four per word, lowest byte first.
     */
    private void encodeLongs(byte[] output, long[] input, int len) {
        for (int i = 0, j = 0; j < len; i++, j += 4) {
            output[j] = (byte) (input[i] & 0xff);
            output[j + 1] = (byte) ((input[i] >>> 8) & 0xff);
            output[j + 2] = (byte) ((input[i] >>> 16) & 0xff);
            output[j + 3] = (byte) ((input[i] >>> 24) & 0xff);
        }
    }

    /**
     * Reverses encodeLongs: bytes 01 02 03 04 become 0x04030201. unsignedByte keeps negative bytes
     * from spreading sign bits into higher bytes.
     */
    private void decodeBytes(long[] output, byte[] input, int len) {
        for (int i = 0, j = 0; j < len; i++, j += 4) {
            output[i] = unsignedByte(input[j])
                    | (unsignedByte(input[j + 1]) << 8)
                    | (unsignedByte(input[j + 2]) << 16)
                    | (unsignedByte(input[j + 3]) << 24);
        }
    }

    /**
     * Raw 16-byte result written by finish and read by hexDigest(String).
     */
    private byte[] digest = new byte[16];

    /**
     * Maps a signed byte to 0..255: (byte) 0xF0, which is -16, becomes 240.
     */
    public static long unsignedByte(byte b) {
        return (b < 0) ? (b & 0xFF) : b;
    }




    public static String byteToHex(byte b) {
        char[] hexDigit = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                'd', 'e', 'f'
        };
        char[] array = new char[2];
        // b is widened with its sign, but the mask keeps only the high nibble; (byte) 0xAB gives
        // "ab".
        array[0] = hexDigit[(b >>> 4) & 0x0F];
        array[1] = hexDigit[b & 0x0F];
        return new String(array);
    }

}
