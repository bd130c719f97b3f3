/*
 * Builds CBC, ECB and CFB modes, padding and buffering on top of a subclass's one-block encryptRaw
 * and decryptRaw, with an 8-byte block by default. engineSetMode and engineSetPadding come first,
 * then an engineInit overload. Init fixes the operation, default padding and random source, lets
 * the subclass set the key and iv through initCipher, then resets the buffers. engineUpdate
 * processes whole blocks and carries leftover bytes in buffer. When decrypting with padding it
 * holds back the last block, plus any Oracle trailer byte, so that engineDoFinal can unpad it. The
 * chain, buffer and prevCipherText state lasts across calls until doFinal resets it.
 */
package oracle.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

abstract class DesCipherBase extends CipherSpi
{
  private static final int UNSET_PADDING = 0;
  private static final int NO_PADDING = 1;
  private static final int ZEROES_PADDING = 2;
  private static final int PKCS5_PADDING = 3;
  private static final int ORACLE_PADDING = 4;
  private static final int CBC_MODE = 0;
  private static final int ECB_MODE = 1;
  private static final int CFB_MODE = 2;
  protected int blockSize = 8;
  /**
   * Holds at most blockSize bytes carried over between update calls, one more for the Oracle
   * padding trailer; bufferedLength counts them.
   */
  private byte[] buffer;
  private int bufferedLength;
  /**
   * Holds one of the *_MODE constants; its default of 0 means CBC when engineSetMode is never
   * called.
   */
  private int cipherMode;
  /**
   * Feedback register for CBC and CFB, seeded from iv by resetBuffers; after each CBC or CFB
   * encryption step it holds the newest ciphertext block.
   */
  private byte[] chain;
  /**
   * Copy of everything the last block-processing engineUpdate wrote, compared against later input
   * to refuse feeding that output straight back in.
   */
  private byte[] prevCipherText;
  private int opmode;
  private int paddingMode;
  /**
   * Only ECB clears this; resetBuffers then leaves chain untouched and no iv is required.
   */
  protected boolean needsIv = true;
  protected AlgorithmParameterSpec paramSpec;
  protected byte[] iv;
  protected SecureRandom random;

  protected DesCipherBase()
  {
  }

  /**
   * Returns null when init got no parameter spec; otherwise wraps the spec in parameters named by
   * the subclass's algorithm.
   */
  protected AlgorithmParameters engineGetParameters()
   {
    if (this.paramSpec == null) {
      return null;
    }
    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance(getAlgorithmName());

      params.init(this.paramSpec);
      return params;
    } catch (Exception e) {
      throw new InternalError("Unsupport AlgorithmParameters");
    }
  }

  /**
   * Both inputs are read from index 0 and output is written from offset; output may be input1
   * itself, as in CBC encryption, because each index is read before it is written.
   */
  private void xorBlocks(byte[] input1, byte[] input2, byte[] output, int offset, int length)
  {
    for (int i = 0; i < length; i++)
      output[(i + offset)] = (byte)(input1[i] ^ input2[i]);
  }

  protected abstract String getAlgorithmName();

  protected abstract void encryptRaw(byte[] input, byte[] output);

  protected abstract void decryptRaw(byte[] input, byte[] output);

  /**
   * CBC XORs chain into the caller's source block in place and encrypts that into chain. CFB
   * encrypts chain into a keystream and XORs it with the source into chain. ECB and any other mode
   * encrypt the source directly to the target.
   */
  private void encryptBlock(byte[] srcbytes, int mode, byte[] targetbytes, int targetOffset)
  {
    byte[] encryptbytes = new byte[this.blockSize];
    int i = this.blockSize;
    switch (mode) {
    case CBC_MODE:
      xorBlocks(srcbytes, this.chain, srcbytes, 0, this.blockSize);
      encryptRaw(srcbytes, this.chain);
      break;
    case CFB_MODE:
      encryptRaw(this.chain, encryptbytes);
      // bufferedLength is nonzero here only for the final short CFB segment sent by doFinal, since
      // engineUpdate zeroes it before each full block; then only that many bytes are produced.
      if (this.bufferedLength > 0) {
        i = this.bufferedLength;
      }
      xorBlocks(srcbytes, encryptbytes, this.chain, 0, i);
      if (this.bufferedLength > 0) {
        System.arraycopy(this.chain, 0, targetbytes, targetOffset, this.bufferedLength);

        return;
      }
      break;
    default:
      encryptRaw(srcbytes, encryptbytes);
      System.arraycopy(encryptbytes, 0, targetbytes, targetOffset, this.blockSize);

      return;
    }

    // CBC and full-block CFB both leave the new ciphertext in chain; it is copied out here and
    // stays as feedback for the next block.
    System.arraycopy(this.chain, 0, targetbytes, targetOffset, this.blockSize);
  }

  private void decryptBlock(byte[] srcbytes, int mode, byte[] targetbytes, int targetOffset)
  {
    byte[] encryptbytes = new byte[this.blockSize];
    int i = this.blockSize;
    switch (mode) {
    case CBC_MODE:
      // The saved ciphertext block replaces chain only after the XOR, because the XOR still needs
      // the previous block.
      decryptRaw(srcbytes, encryptbytes);
      xorBlocks(this.chain, encryptbytes, targetbytes, targetOffset, this.blockSize);

      System.arraycopy(srcbytes, 0, this.chain, 0, this.blockSize);
      break;
    case ECB_MODE:
      decryptRaw(srcbytes, encryptbytes);
      System.arraycopy(encryptbytes, 0, targetbytes, targetOffset, this.blockSize);

      break;
    case CFB_MODE:
      // CFB decryption runs the block cipher forward on the chain
      encryptRaw(this.chain, encryptbytes);
      if (this.bufferedLength > 0) {
        i = this.bufferedLength;
      }
      xorBlocks(srcbytes, encryptbytes, targetbytes, targetOffset, i);
      // A short final CFB segment leaves chain as it is, because the stream ends there.
      if (this.bufferedLength > 0)
        break;
      System.arraycopy(srcbytes, 0, this.chain, 0, this.blockSize);
      break;
    default:
      decryptRaw(srcbytes, encryptbytes);
      System.arraycopy(encryptbytes, 0, targetbytes, targetOffset, this.blockSize);
    }
  }

  /**
   * length is the end index of the plaintext in buffer, and the returned count tells the caller
   * how many trailing bytes to drop.
   */
  private int removePadding(byte[] buffer, int length)
    throws BadPaddingException
  {
    int padlen = 0;
    switch (this.paddingMode) {
    case NO_PADDING:
      break;
    case PKCS5_PADDING:
      // The byte is signed, so pad bytes from 0x80 up read as negative and fail the range check.
      // Example: a block ending 03 03 03 passes and returns 3.
      padlen = buffer[(length - 1)];
      if ((padlen < 1) || (padlen > this.blockSize)) {
        throw new BadPaddingException("Invalid padding - pad exceeds blocksize");
      }

      int startIndex = length - padlen;
      for (int i = 0; i < padlen; i++) {
        if (buffer[(startIndex + i)] != padlen) {
          throw new BadPaddingException("Invalid pattern in PKCS5Padding");
        }
      }
      break;
    case ZEROES_PADDING:
      padlen = buffer[(length - 1)];
      // For zero padding, a nonzero last byte means no padding. Otherwise trailing zeros are
      // counted, so ...41 00 00 gives 2, and a run of blockSize or more is data, not padding.
      if (padlen != 0) {
        return 0;
      }

      // Counts zeros back from the end until the first nonzero byte, or until the array start.
      while (length > 0) {
        length--;
        if (buffer[length] != 0)
          break;
        padlen++;
      }

      if (padlen >= this.blockSize) {
        return 0;
      }

      break;
    default:
      throw new BadPaddingException("Unsupported padding mode");
    }

    return padlen;
  }

  /**
   * Fills buffer from bufferedLength onward and returns the number of bytes added.
   */
  private int addPadding(byte[] buffer)
  {
    int padlen = 0;
    switch (this.paddingMode) {
    case NO_PADDING:
      break;
    case PKCS5_PADDING:
      // PKCS5 always adds 1 to blockSize bytes: 5 buffered bytes get three 0x03 bytes, and an
      // empty buffer gets a full block of 0x08.
      padlen = this.blockSize - this.bufferedLength;

      for (int i = 0; i < padlen; i++)
        buffer[(this.bufferedLength + i)] = (byte)padlen;
      break;
    default:
      // Zeroes and Oracle padding fill with zeros up to the block boundary; the returned count is
      // what the Oracle trailer encodes.
      padlen = this.bufferedLength == 0 ? 0 : this.blockSize - this.bufferedLength;

      for (int i = 0; i < padlen; i++)
        buffer[(this.bufferedLength + i)] = 0;
    }

    return padlen;
  }

  // True when the input starts with the output of the previous update call
  private boolean isDoubleEncrypted(byte[] input, int offset, int length)
  {
    if (this.prevCipherText == null) {
      return false;
    }

    // Only the shorter of the two lengths is compared, so input that matches a prefix of the
    // earlier output, or that is a prefix of it, counts as a match.
    int len = length > this.prevCipherText.length ? this.prevCipherText.length : length;
    for (int i = 0; i < len; i++)
      if (this.prevCipherText[i] != input[(offset + i)])
        return false;
    return true;
  }

  protected int engineGetBlockSize()
  {
    return this.blockSize;
  }

  protected byte[] engineGetIV()
  {
    if (this.iv == null) {
      return null;
    }
    // A copy is returned, so callers cannot alter the stored iv.
    byte[] returnIv = new byte[this.iv.length];

    System.arraycopy(this.iv, 0, returnIv, 0, this.iv.length);
    return returnIv;
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Other keys are sized from their encoded length in bits: a 24-byte key gives 192.
    if (!(key instanceof DESSecretKey)) {
      return key.getEncoded().length * 8;
    }
    return ((DESSecretKey)key).getKeySize();
  }

  /**
   * For encryption the size is rounded up to the next block boundary and a whole block is added
   * when it is already aligned, so 13 bytes give 16 and 8 bytes give 16; Oracle padding adds its
   * trailer byte. For decryption it is simply input plus buffered bytes.
   */
  protected int engineGetOutputSize(int length)
  {
    int size = length + this.bufferedLength;

    if (this.opmode == Cipher.ENCRYPT_MODE) {
      size += this.blockSize - size % this.blockSize;
      if (this.paddingMode == ORACLE_PADDING) {
        size++;
      }
    }

    return size;
  }

  protected abstract void initCipher(Key key, AlgorithmParameters params, boolean encrypt)
    throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected abstract void initCipher(Key key, AlgorithmParameterSpec paramsSpec, boolean encrypt)
    throws InvalidKeyException, InvalidAlgorithmParameterException;

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // Mode and padding names are matched case-sensitively.
    if (mode.equals("CBC")) {
      this.cipherMode = CBC_MODE;
      this.needsIv = true;
    } else if (mode.equals("ECB")) {
      this.cipherMode = ECB_MODE;
      this.needsIv = false;
    } else if (mode.equals("CFB")) {
      this.cipherMode = CFB_MODE;
      this.needsIv = true;
    } else {
      throw new NoSuchAlgorithmException("Mode " + mode + " is unsupported"); }
  }

  /**
   * If this is never called, paddingMode stays 0 and init picks a default.
   */
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if (padding.equals("PKCS5Padding"))
      this.paddingMode = PKCS5_PADDING;
    else if (padding.equals("NoPadding"))
      this.paddingMode = NO_PADDING;
    else if (padding.equals("ZeroesPadding"))
      this.paddingMode = ZEROES_PADDING;
    else if (padding.equals("Zeroes"))
      this.paddingMode = ZEROES_PADDING;
    else if (padding.equals("OraclePadding"))
      this.paddingMode = ORACLE_PADDING;
    else
      throw new NoSuchPaddingException("Padding " + padding + " is unsupported");
  }

  private void resetBuffers()
  {
    // One byte larger than a block so that decryption can hold back a block plus the Oracle
    // trailer.
    this.buffer = new byte[this.blockSize + 1];
    this.bufferedLength = 0;
    this.prevCipherText = null;
    if (this.needsIv) {
      this.chain = new byte[this.blockSize];
      if (this.iv == null) {
        throw new InternalError("IV is required but not initialized");
      }
      // chain is reloaded from iv, so every doFinal restarts the chain from the same iv; this
      // needs initCipher to have set iv first.
      System.arraycopy(this.iv, 0, this.chain, 0, this.blockSize);
    }
  }

  /**
   * The noParameters flag is true when no parameters were given. Decrypting in an IV mode then
   * fails, while encrypting gets a default SHA1PRNG if random is null.
   */
  private void setupCipher(int mode, SecureRandom random, boolean noParameters)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Wrap and unwrap modes are rejected with InvalidKeyException.
    if ((mode != Cipher.ENCRYPT_MODE) && (mode != Cipher.DECRYPT_MODE)) {
      throw new InvalidKeyException("operation is not supported");
    }

    this.opmode = mode;
    this.random = random;
    // The default padding is chosen at init: NoPadding for CFB and PKCS5 otherwise.
    if (this.paddingMode == UNSET_PADDING) {
      if (this.cipherMode == CFB_MODE)
        this.paddingMode = NO_PADDING;
      else
        this.paddingMode = PKCS5_PADDING;
    }

    if (this.needsIv) {
      if ((noParameters) && (mode == Cipher.DECRYPT_MODE)) {
        throw new InvalidAlgorithmParameterException("Parameters is required for this mode");
      }

      // A default random source is supplied only in iv modes; ECB keeps whatever random was
      // passed, including null.
      if (random == null)
        try
        {
          this.random = SecureRandom.getInstance("SHA1PRNG");
        } catch (Exception e) {
          throw new InternalError("Cannot find SecureRandomSHA1");
        }
    }
  }

  /**
   * The null spec makes decryption fail in iv modes, and that InvalidAlgorithmParameterException
   * is reported as an InvalidKeyException.
   */
  protected void engineInit(int mode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    try
    {
      this.paramSpec = null;
      engineInit(mode, key, this.paramSpec, random);
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException("Algorithm Parameter needed for this cipher");
    }
  }

  protected void engineInit(int mode, Key key, AlgorithmParameterSpec paramsSpec, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // setupCipher goes first so that padding and opmode are fixed before initCipher. resetBuffers
    // goes last because it copies the iv that initCipher sets.
    setupCipher(mode, random, paramsSpec == null);

    // The encrypt flag is also true for CFB decryption, because CFB decrypts by running
    // encryptRaw.
    initCipher(key, paramsSpec, this.cipherMode == CFB_MODE || this.opmode == Cipher.ENCRYPT_MODE);

    resetBuffers();
  }

  protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    setupCipher(mode, random, params == null);
    initCipher(key, params, this.cipherMode == CFB_MODE || this.opmode == Cipher.ENCRYPT_MODE);

    resetBuffers();
  }

  protected byte[] engineDoFinal(byte[] input, int offset, int length)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] output = null;
    try {
      // A temporary array is sized by engineGetOutputSize and then trimmed to the real count; a
      // ShortBufferException becomes IllegalBlockSizeException.
      byte[] outputTemp = new byte[engineGetOutputSize(length)];
      int returnLength = engineDoFinal(input, offset, length, outputTemp, 0);

      output = new byte[returnLength];
      System.arraycopy(outputTemp, 0, output, 0, returnLength);
    } catch (ShortBufferException e) {
      throw new IllegalBlockSizeException(e.toString());
    }
    return output;
  }

  protected byte[] engineUpdate(byte[] input, int offset, int length)
  {
    byte[] output = null;
    try {
      // A ShortBufferException, including a detected double encryption, becomes
      // IllegalStateException here.
      byte[] outputTemp = new byte[engineGetOutputSize(length)];
      int returnLength = engineUpdate(input, offset, length, outputTemp, 0);

      output = new byte[returnLength];
      System.arraycopy(outputTemp, 0, output, 0, returnLength);
    } catch (ShortBufferException e) {
      throw new IllegalStateException(e.getMessage());
    }

    return output;
  }

  protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    // Input bounds are checked only when there is input to process.
    if ((length > 0) && ((offset > input.length) || (offset + length > input.length) || (outputOffset > output.length)))
    {
      throw new ShortBufferException("Invalid input from the parameters");
    }

    if (output.length - outputOffset < engineGetOutputSize(length)) {
      throw new ShortBufferException("Output buffer is too short for this operation");
    }

    int counter = 0;

    if (length > 0)
      counter = engineUpdate(input, offset, length, output, outputOffset);
    // NoPadding encryption with leftover bytes fails, except in CFB, which can emit a short final
    // segment.
    if ((this.paddingMode == NO_PADDING) && (this.cipherMode != CFB_MODE) && (this.bufferedLength > 0) && (this.opmode == Cipher.ENCRYPT_MODE))
    {
      throw new IllegalBlockSizeException("Padding not required but the buffer still remains");
    }

    // With nothing buffered, zeroes, no and Oracle padding need no final block. Oracle encryption
    // still writes trailer 1, meaning no padding: 16 plaintext bytes give 16 ciphertext bytes plus
    // 0x01.
    if ((this.bufferedLength == 0) && ((this.paddingMode == ZEROES_PADDING) || (this.paddingMode == NO_PADDING) || (this.paddingMode == ORACLE_PADDING)))
    {
      if ((this.paddingMode == ORACLE_PADDING) && (this.opmode == Cipher.ENCRYPT_MODE)) {
        output[(outputOffset + counter++)] = 1;
      }
      resetBuffers();
      return counter;
    }

    if (this.opmode == Cipher.ENCRYPT_MODE)
    {
      // Example: 5 buffered bytes under Oracle padding get 3 zero bytes, then a trailer of 4 after
      // the encrypted block, for 9 bytes of output.
      int padSize = addPadding(this.buffer);
      encryptBlock(this.buffer, this.cipherMode, output, outputOffset + counter);

      // CFB output is only the bufferedLength-byte segment and never has a trailer.
      if (this.cipherMode == CFB_MODE) {
        counter += this.bufferedLength;
        resetBuffers();
        return counter;
      }

      // Oracle padding appends a trailing byte holding the pad length plus one
      if (this.paddingMode == ORACLE_PADDING) {
        output[(outputOffset + counter++ + this.blockSize)] = (byte)(padSize + 1);
      }

      resetBuffers();
      counter += this.blockSize;
      return counter;
    }

    // For Oracle padding, update holds back the last block with the trailer, so the 1-byte
    // trailer alone or a block and the trailer must remain. Example: 16 decrypted bytes with
    // trailer 4 give 16 + 1 - 4 = 13.
    if (this.paddingMode == ORACLE_PADDING)
    {
      if ((this.bufferedLength != 1) && (this.bufferedLength != this.blockSize + 1)) {
        throw new IllegalBlockSizeException("Decrypted data length is not 1+ multiple of 8");
      }

      // The trailer is read before decryption, because decryption writes into output and not into
      // buffer.
      byte padSize = this.buffer[(this.bufferedLength - 1)];
      if (this.bufferedLength > 1) {
        this.bufferedLength = 0;
        // bufferedLength is zeroed first so that a CFB block takes the full-segment path in
        // decryptBlock.
        decryptBlock(this.buffer, this.cipherMode, output, outputOffset + counter);
        counter += this.blockSize;
      }

      resetBuffers();
      // The check padSize > counter + 1 rejects a trailer that would trim more bytes than were
      // produced.
      if ((padSize < 1) || (padSize > this.blockSize) || (padSize > counter + 1)) {
        throw new BadPaddingException("Invalid padding - pad exceeds blocksize");
      }
      return counter + 1 - padSize;
    }

    // Apart from CFB, decryption must end on a block boundary.
    if ((this.bufferedLength != 0) && (this.bufferedLength != this.blockSize) && (this.cipherMode != CFB_MODE))
    {
      throw new BadPaddingException("Decrypted data length is not multiple of 8");
    }
    if (this.bufferedLength == 0)
    {
      return counter;
    }

    // The held-back last block is decrypted straight into output, where removePadding then
    // inspects it.
    decryptBlock(this.buffer, this.cipherMode, output, outputOffset + counter);

    if (this.cipherMode == CFB_MODE) {
      counter += this.bufferedLength;
      resetBuffers();
      return counter;
    }

    counter += this.blockSize;
    // removePadding reads up to the end of the decrypted bytes: counter 16 with a pad of 4 leaves
    // 12.
    int padSize = removePadding(output, outputOffset + counter);
    resetBuffers();
    counter -= padSize;
    return counter;
  }

  protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    // Empty or null arguments return 0 and change no state.
    if ((length == 0) || (input == null) || (output == null))
    {
      return 0;
    }
    if ((length + offset > input.length) || (outputOffset > output.length)) {
      throw new ShortBufferException("Invalid input from the parameters");
    }

    if (output.length - outputOffset < engineGetOutputSize(length))
    {
      throw new ShortBufferException("Output buffer is too short for this operation");
    }

    // This is checked only when more than one block is given, against the output of the last
    // engineUpdate.
    if ((length > this.blockSize) && (isDoubleEncrypted(input, offset, length)))
    {
      throw new ShortBufferException("Illegal operation - double encryption detected");
    }

    
    int baseLength = length + this.bufferedLength;

    int counter = 0;

    int holdoutBlockSize = this.blockSize;

    // When decrypting padded data, keep the last block back for doFinal
    if (this.opmode == Cipher.DECRYPT_MODE)
    {
      if (this.paddingMode != NO_PADDING)
      {
        holdoutBlockSize++;
      }
    }
    // Decrypting with padding needs more than a block before anything is output. For example, 8
    // bytes under PKCS5 are only buffered, because 8 < 9.
    if (baseLength < holdoutBlockSize)
    {
      System.arraycopy(input, offset, this.buffer, this.bufferedLength, length);

      this.bufferedLength += length;
      return 0;
    }

    // Buffered bytes come first and new input follows, so blocks are cut from one continuous
    // stream.
    byte[] cipherStream = new byte[baseLength];
    byte[] plainBlock;
    System.arraycopy(this.buffer, 0, cipherStream, 0, this.bufferedLength);
    System.arraycopy(input, offset, cipherStream, this.bufferedLength, length);

    // counter is both the input position and the output position, because every mode maps each
    // block to a block of the same size.
    for (counter = 0; counter <= baseLength - this.blockSize; counter += this.blockSize) {
      plainBlock = new byte[this.blockSize];
      System.arraycopy(cipherStream, counter, plainBlock, 0, this.blockSize);

      // Zeroing bufferedLength sends CFB blocks down the full-block path in encryptBlock and
      // decryptBlock.
      this.bufferedLength = 0;

      if (this.opmode == Cipher.ENCRYPT_MODE) {
        encryptBlock(plainBlock, this.cipherMode, output, outputOffset + counter);
      }
      else {
        // Keeps the last full block, and for Oracle padding a trailer after it, for doFinal to
        // unpad. This return skips updating prevCipherText.
        if ((this.paddingMode != NO_PADDING) && (baseLength <= counter + this.blockSize + (this.paddingMode == ORACLE_PADDING ? 1 : 0)))
        {
          // Example: decrypting 24 bytes under PKCS5 outputs 16 and keeps 8; under Oracle padding
          // 25 bytes output 16 and keep 9.
          this.bufferedLength = baseLength - counter;
          System.arraycopy(cipherStream, counter, this.buffer, 0, this.bufferedLength);

          return counter;
        }

        decryptBlock(plainBlock, this.cipherMode, output, outputOffset + counter);
      }

    }

    this.prevCipherText = new byte[counter];
    System.arraycopy(output, outputOffset, this.prevCipherText, 0, counter);

    // The remainder is carried into the next call: 20 combined bytes output 16 and buffer 4.
    this.bufferedLength = (baseLength % this.blockSize);

    if (this.bufferedLength > 0) {
      System.arraycopy(cipherStream, counter, this.buffer, 0, this.bufferedLength);
    }

    return counter;
  }
}
