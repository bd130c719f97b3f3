/*
 * Computes MD5 digests incrementally for the MessageDigestSpi API. Bytes are staged in a 64-byte
 * buffer, or read in place from input when the buffer is empty. Each full block is mixed into four
 * chaining words by processBlock through the four round helpers. byteCount holds the message
 * length in bits and also locates the next free buffer slot. engineDigest pads, appends that
 * length, emits the words little-endian and resets, so the same object can start a new message.
 */
package oracle.security.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

public final class MD5
  extends MessageDigestSpi
{
  private int[] state;
  private byte[] buffer;
  /**
   * Counts bits, not bytes: each byte adds 8 and each direct block adds 512, so (byteCount >>> 3)
   * & 0x3F is the next buffer slot.
   */
  private long byteCount;
  private static final int SHIFT_4 = 4;
  private static final int SHIFT_5 = 5;
  private static final int SHIFT_6 = 6;
  private static final int SHIFT_7 = 7;
  private static final int SHIFT_9 = 9;
  private static final int SHIFT_10 = 10;
  private static final int SHIFT_11 = 11;
  private static final int SHIFT_12 = 12;
  private static final int SHIFT_14 = 14;
  private static final int SHIFT_15 = 15;
  private static final int SHIFT_16 = 16;
  private static final int SHIFT_17 = 17;
  private static final int SHIFT_20 = 20;
  private static final int SHIFT_21 = 21;
  private static final int SHIFT_22 = 22;
  private static final int SHIFT_23 = 23;
  protected static final int MD5_LENGTH = 16;
  
  private int roundF(int a, int b, int c, int d, int x, int s, int t)
  {
    int i = a;
    // (b ^ 0xFFFFFFFF) is ~b, so this picks c where b has a 1 bit and d where it has a 0.
    i += (b & c | (b ^ 0xFFFFFFFF) & d) + x + t;
    // Left rotation by s; int overflow in the additions is the intended mod 2^32 wrap.
    i = i << s | i >>> 32 - s;
    i += b;
    return i;
  }
  
  private int roundG(int a, int b, int c, int d, int x, int s, int t)
  {
    int i = a;
    // Picks b where d has a 1 bit and c where it has a 0.
    i += (b & d | c & (d ^ 0xFFFFFFFF)) + x + t;
    i = i << s | i >>> 32 - s;
    i += b;
    return i;
  }
  
  public MD5()
  {
    // The chaining words must be set before any update, so the constructor reuses engineReset.
    engineReset();
  }
  
  protected int engineGetDigestLength() {
    return MD5_LENGTH;
  }
  
  protected void engineReset() {
    this.state = new int[4];
    this.buffer = new byte[64];
    this.byteCount = 0L;
    this.state[0] = 1732584193;
    this.state[1] = -271733879;
    this.state[2] = -1732584194;
    this.state[3] = 271733878;
  }
  
  protected byte[] engineDigest() {
    int i = 8;
    byte[] arrayOfByte1 = new byte[i];
    byte[] arrayOfByte2 = new byte[16];
    // Length bytes are taken before padding, which also advances byteCount, and are stored least
    // significant first.
    for (int j = 0; j < i; j++)
      arrayOfByte1[j] = ((byte)(this.byteCount >>> j * 8 & 0xFF));
    int j = (int)(this.byteCount >> 3) & 0x3F;
    // Pads to 56 mod 64 so the 8 length bytes end a block: 3 buffered bytes give k = 53, while 56
    // buffered bytes give k = 64 and a whole extra block, because the 0x80 byte is always needed.
    int k = j < 56 ? 56 - j : 120 - j;
    byte[] arrayOfByte3 = new byte[k];
    arrayOfByte3[0] = -128;
    engineUpdate(arrayOfByte3, 0, k);
    engineUpdate(arrayOfByte1, 0, arrayOfByte1.length);
    int m = 0;
    int n = 0;

    // Emits each state word low byte first, starting with state[0], giving 16 bytes; the reset
    // that follows ends the message.
    for (m = 0; m < 4; m++)
      for (n = 0; n < 4; n++)
        arrayOfByte2[(m * 4 + n)] = ((byte)(this.state[m] >>> n * 8 & 0xFF));
    engineReset();
    return arrayOfByte2;
  }
  
  protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
    // len must allow 16 bytes and the buffer must hold 16 from offset. Larger requests
    // still write only 16.
    if (len < MD5_LENGTH) {
      throw new DigestException("requested returned length is too small");
    }
    // Both checks run before engineDigest, so a thrown DigestException leaves the running hash
    // untouched.
    if (buf.length - offset < MD5_LENGTH) {
      throw new DigestException("output buffer is too small");
    }
    byte[] digest = engineDigest();
    System.arraycopy(digest, 0, buf, offset, MD5_LENGTH);
    return MD5_LENGTH;
  }
  
  protected void engineUpdate(byte paramByte) {
    int i = (int)(this.byteCount >>> 3 & 0x3F);
    this.byteCount += 8L;
    this.buffer[i] = paramByte;
    // Slot 63 filled means a full block; it is hashed from the buffer, and the next byte lands in
    // slot 0 because byteCount has already advanced.
    if (i >= 63)
      processBlock(this.buffer, 0);
  }
  
  protected void engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    int i = paramInt1;
    while (paramInt2 > 0) {
      int j = (int)(this.byteCount >>> 3 & 0x3F);
      // With an empty buffer and more than 64 bytes left, a block is hashed in place without
      // copying: 150 bytes give two direct blocks and 22 buffered bytes. Exactly 64 remaining
      // bytes take the byte-by-byte path, with the same result.
      if ((j == 0) && 
        (paramInt2 > 64)) {
        this.byteCount += 512L;
        processBlock(paramArrayOfByte, i);
        paramInt2 -= 64;
        i += 64;
      }
      else {
        this.byteCount += 8L;
        this.buffer[j] = paramArrayOfByte[i];
        if (j >= 63)
          processBlock(this.buffer, 0);
        i++;
        paramInt2--;
      }
    }
  }
  
  private int roundH(int a, int b, int c, int d, int x, int s, int t)
  {
    int i = a;
    // Per-bit parity of the three words.
    i += (b ^ c ^ d) + x + t;
    i = i << s | i >>> 32 - s;
    i += b;
    return i;
  }
  
  private void processBlock(byte[] paramArrayOfByte, int paramInt) {
    int[] arrayOfInt = new int[16];
    int i = this.state[0];
    int j = this.state[1];
    int k = this.state[2];
    int m = this.state[3];
    int n = 0;
    int i2 = 0;
    for (n = 0; n < 16; n++) {
      // Each word is assembled little-endian: bytes 01 02 03 04 become 0x04030201.
      arrayOfInt[n] = ((paramArrayOfByte[(n * 4 + paramInt)] & 0xFF) + 0);
      for (i2 = 1; i2 < 4; i2++)
        arrayOfInt[n] += ((paramArrayOfByte[(n * 4 + i2 + paramInt)] & 0xFF) << i2 * 8);
    }
    // Sixteen F steps use words 0 to 15 in order with rotations 7, 12, 17 and 22; the four
    // variables shift roles each step, so each call updates the variable written four steps
    // earlier.
    n = roundF(i, j, k, m, arrayOfInt[0], 7, -680876936);
    i2 = roundF(m, n, j, k, arrayOfInt[1], 12, -389564586);
    int i3 = roundF(k, i2, n, j, arrayOfInt[2], 17, 606105819);
    int i4 = roundF(j, i3, i2, n, arrayOfInt[3], 22, -1044525330);
    n = roundF(n, i4, i3, i2, arrayOfInt[4], 7, -176418897);
    i2 = roundF(i2, n, i4, i3, arrayOfInt[5], 12, 1200080426);
    i3 = roundF(i3, i2, n, i4, arrayOfInt[6], 17, -1473231341);
    i4 = roundF(i4, i3, i2, n, arrayOfInt[7], 22, -45705983);
    n = roundF(n, i4, i3, i2, arrayOfInt[8], 7, 1770035416);
    i2 = roundF(i2, n, i4, i3, arrayOfInt[9], 12, -1958414417);
    i3 = roundF(i3, i2, n, i4, arrayOfInt[10], 17, -42063);
    i4 = roundF(i4, i3, i2, n, arrayOfInt[11], 22, -1990404162);
    n = roundF(n, i4, i3, i2, arrayOfInt[12], 7, 1804603682);
    i2 = roundF(i2, n, i4, i3, arrayOfInt[13], 12, -40341101);
    i3 = roundF(i3, i2, n, i4, arrayOfInt[14], 17, -1502002290);
    i4 = roundF(i4, i3, i2, n, arrayOfInt[15], 22, 1236535329);
    // G steps take words 1 + 5k mod 16 (1, 6, 11, 0, ...) with rotations 5, 9, 14 and 20.
    n = roundG(n, i4, i3, i2, arrayOfInt[1], 5, -165796510);
    i2 = roundG(i2, n, i4, i3, arrayOfInt[6], 9, -1069501632);
    i3 = roundG(i3, i2, n, i4, arrayOfInt[11], 14, 643717713);
    i4 = roundG(i4, i3, i2, n, arrayOfInt[0], 20, -373897302);
    n = roundG(n, i4, i3, i2, arrayOfInt[5], 5, -701558691);
    i2 = roundG(i2, n, i4, i3, arrayOfInt[10], 9, 38016083);
    i3 = roundG(i3, i2, n, i4, arrayOfInt[15], 14, -660478335);
    i4 = roundG(i4, i3, i2, n, arrayOfInt[4], 20, -405537848);
    n = roundG(n, i4, i3, i2, arrayOfInt[9], 5, 568446438);
    i2 = roundG(i2, n, i4, i3, arrayOfInt[14], 9, -1019803690);
    i3 = roundG(i3, i2, n, i4, arrayOfInt[3], 14, -187363961);
    i4 = roundG(i4, i3, i2, n, arrayOfInt[8], 20, 1163531501);
    n = roundG(n, i4, i3, i2, arrayOfInt[13], 5, -1444681467);
    i2 = roundG(i2, n, i4, i3, arrayOfInt[2], 9, -51403784);
    i3 = roundG(i3, i2, n, i4, arrayOfInt[7], 14, 1735328473);
    i4 = roundG(i4, i3, i2, n, arrayOfInt[12], 20, -1926607734);
    // H steps take words 5 + 3k mod 16 (5, 8, 11, 14, ...) with rotations 4, 11, 16 and 23.
    n = roundH(n, i4, i3, i2, arrayOfInt[5], 4, -378558);
    i2 = roundH(i2, n, i4, i3, arrayOfInt[8], 11, -2022574463);
    i3 = roundH(i3, i2, n, i4, arrayOfInt[11], 16, 1839030562);
    i4 = roundH(i4, i3, i2, n, arrayOfInt[14], 23, -35309556);
    n = roundH(n, i4, i3, i2, arrayOfInt[1], 4, -1530992060);
    i2 = roundH(i2, n, i4, i3, arrayOfInt[4], 11, 1272893353);
    i3 = roundH(i3, i2, n, i4, arrayOfInt[7], 16, -155497632);
    i4 = roundH(i4, i3, i2, n, arrayOfInt[10], 23, -1094730640);
    n = roundH(n, i4, i3, i2, arrayOfInt[13], 4, 681279174);
    i2 = roundH(i2, n, i4, i3, arrayOfInt[0], 11, -358537222);
    i3 = roundH(i3, i2, n, i4, arrayOfInt[3], 16, -722521979);
    i4 = roundH(i4, i3, i2, n, arrayOfInt[6], 23, 76029189);
    n = roundH(n, i4, i3, i2, arrayOfInt[9], 4, -640364487);
    i2 = roundH(i2, n, i4, i3, arrayOfInt[12], 11, -421815835);
    i3 = roundH(i3, i2, n, i4, arrayOfInt[15], 16, 530742520);
    i4 = roundH(i4, i3, i2, n, arrayOfInt[2], 23, -995338651);
    n = roundI(n, i4, i3, i2, arrayOfInt[0], 6, -198630844);
    i2 = roundI(i2, n, i4, i3, arrayOfInt[7], 10, 1126891415);
    i3 = roundI(i3, i2, n, i4, arrayOfInt[14], 15, -1416354905);
    i4 = roundI(i4, i3, i2, n, arrayOfInt[5], 21, -57434055);
    n = roundI(n, i4, i3, i2, arrayOfInt[12], 6, 1700485571);
    i2 = roundI(i2, n, i4, i3, arrayOfInt[3], 10, -1894986606);
    i3 = roundI(i3, i2, n, i4, arrayOfInt[10], 15, -1051523);
    i4 = roundI(i4, i3, i2, n, arrayOfInt[1], 21, -2054922799);
    n = roundI(n, i4, i3, i2, arrayOfInt[8], 6, 1873313359);
    i2 = roundI(i2, n, i4, i3, arrayOfInt[15], 10, -30611744);
    i3 = roundI(i3, i2, n, i4, arrayOfInt[6], 15, -1560198380);
    i4 = roundI(i4, i3, i2, n, arrayOfInt[13], 21, 1309151649);
    n = roundI(n, i4, i3, i2, arrayOfInt[4], 6, -145523070);
    i2 = roundI(i2, n, i4, i3, arrayOfInt[11], 10, -1120210379);
    i3 = roundI(i3, i2, n, i4, arrayOfInt[2], 15, 718787259);
    i4 = roundI(i4, i3, i2, n, arrayOfInt[9], 21, -343485551);
    // Results are added back with int wraparound; n, i4, i3 and i2 end holding the new a, b, c and
    // d.
    this.state[0] += n;
    this.state[1] += i4;
    this.state[2] += i3;
    this.state[3] += i2;
  }
  
  private int roundI(int a, int b, int c, int d, int x, int s, int t)
  {
    int i = a;
    // ORs b with the complement of d, then XORs the result with c.
    i += (c ^ (b | (d ^ 0xFFFFFFFF))) + x + t;
    i = i << s | i >>> 32 - s;
    i += b;
    return i;
  }
}
