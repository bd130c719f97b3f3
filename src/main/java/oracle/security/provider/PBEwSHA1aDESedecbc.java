/*
 * Derives a triple-DES key and IV from a password and encrypts or decrypts with DESede in CBC mode
 * with PKCS5 padding. Both engineInit entry points that take a SecureRandom or an
 * AlgorithmParameters end in the AlgorithmParameterSpec overload. That overload fills in a random
 * salt when no spec is given and records the parameters in params. It then runs deriveKeyBytes and
 * splits the result with createDesKey and createIv before initializing the inner cipher, which the
 * constructor creates.
 */
package oracle.security.provider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEwSHA1aDESedecbc extends PBECipherBase {
	private static int keyLength = 24;
	private static int ivLength  = 8;

	/**
	 * Delegates with a null spec, so a fresh random salt is generated.
	 */
	protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			engineInit(mode, key, (AlgorithmParameterSpec)null, random);
		} catch ( InvalidAlgorithmParameterException e ) {
			throw new InternalError(e.getMessage());
		}
	}

	protected void engineInit(int mode, Key key, AlgorithmParameterSpec aps, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if ( !(key instanceof javax.crypto.SecretKey) )
			throw new InvalidKeyException("key is not SecretKey");

		if ( key == null || !(key instanceof javax.crypto.SecretKey) ) {
			throw new InvalidKeyException("Missing password");
		} else if ( aps != null && !(aps instanceof javax.crypto.spec.PBEParameterSpec) )
			throw new InvalidAlgorithmParameterException("parameter is not PBEParameterSpec");

		try {
			// With no spec, a salt of one cipher block (8 bytes for DESede) is drawn, and the
			// default iteration count is used.
			if ( aps == null ) {
				if ( random == null )
					random = SecureRandom.getInstance("SHA1PRNG");

				byte salt[] = new byte[cipher.getBlockSize()];
				random.nextBytes(salt);
				aps = new javax.crypto.spec.PBEParameterSpec(salt, PBEParameters.DEFAULTCOUNT);
			}
			// Stores the effective parameters, including any generated salt, in params; decrypting
			// later needs the same salt and count.
			params = AlgorithmParameters.getInstance("PBE");
			params.init(aps);

			// Key and IV come from one derived array, so they are derived together from the same
			// salt and count.
			final byte derived[] = deriveKeyBytes(key, (PBEParameterSpec)aps);
			IvParameterSpec iv = createIv(derived);
			SecretKey desKey = createDesKey(derived);
			cipher.init(mode, desKey, iv, random);
		} catch(Exception e) {
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
	}

	/**
	 * A null ap passes a null spec onward, which triggers salt generation; engineInit then
	 * replaces params with a fresh instance.
	 */
	protected void engineInit(int mode, Key key, AlgorithmParameters ap, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if ( ap != null && !ap.getAlgorithm().equals("PBE") )
			throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");

		try {
			params = ap;
			AlgorithmParameterSpec spec = null;
			if ( ap != null )
				spec = ap.getParameterSpec((Class<PBEParameterSpec>)Class.forName("javax.crypto.spec.PBEParameterSpec"));
			engineInit(mode, key, spec, random);
		} catch ( InvalidParameterSpecException e ) {
			throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");
		} catch ( ClassNotFoundException e ) {
			throw new InternalError("PBEParameterSpec is not found");
		}
	}

	/**
	 * Takes the first 24 derived bytes as the triple-DES key material.
	 */
	private SecretKey createDesKey(byte[] bytes) {
		byte[] keybytes = new byte[keyLength];
		System.arraycopy(bytes, 0, keybytes, 0, keyLength);
		SecretKey key = new DESedeSecretKey(keybytes);
		return key;
	}

	// PBKDF2 with HmacSHA1 (RFC 8018, 5.2); the block index written after the salt starts at 1.
	private byte[] deriveKeyBytes(Key key, PBEParameterSpec aps) throws NoSuchAlgorithmException, IOException, InvalidKeyException {
		Mac prf = Mac.getInstance("HmacSHA1");
		byte[] salt = aps.getSalt();
		int iterations = aps.getIterationCount();
		int blkSize = cipher.getBlockSize();
		int neededLen = keyLength + blkSize;
		int prfLen = prf.getMacLength();
		// For DESede, neededLen is 24 + 8 = 32 and HmacSHA1 gives 20 bytes, so numBlocks is
		// ceil(32/20) = 2 and lastBlockLen is 32 - 20 = 12.
		int numBlocks = (int)Math.ceil(((double)neededLen) / prfLen);
		int lastBlockLen = neededLen - ((numBlocks - 1) * prfLen);

		byte[] keyBytes = new byte[neededLen];
		byte[][] ti = new byte[numBlocks][prfLen];
		// Every intermediate HMAC output of one block is kept, one row per iteration.
		byte[][] uj = new byte[iterations][prfLen];
		// The salt is followed by four bytes that each pass overwrites with the block index.
		byte[] block = new byte[salt.length + 4];

		for ( int i = 0; i < salt.length; i++)
			block[i] = salt[i];

		prf.init(key);
		for ( int i = 0; i < numBlocks; ++i ) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
			DataOutputStream dos = new DataOutputStream(baos);
			// DataOutputStream writes the index as a big-endian 32-bit integer, as the block input
			// needs.
			dos.writeInt(i + 1);
			byte[] bytes = baos.toByteArray();

			for ( int k = 0; k < 4; ++k )
				block[salt.length + k] = bytes[k];

			prf.reset();
			// The first output covers salt plus index; each later one covers only the previous
			// output.
			uj[0] = prf.doFinal(block);

			for ( int j = 1; j < iterations; ++j ) {
				prf.reset();
				uj[j] = prf.doFinal(uj[j - 1]);
			}
			// The block value is the XOR of all iteration outputs, starting from the first.
			for ( int k = 0; k < prfLen; ++k )
				ti[i][k] = uj[0][k];

			for ( int j = 1; j < iterations; ++j )
				for ( int k = 0; k < prfLen; ++k )
					ti[i][k] ^= uj[j][k];
		}
		// Whole blocks are copied first; only lastBlockLen bytes of the final block are used,
		// giving 20 + 12 = 32.
		int pos = 0;
		for ( int i = 0; i < numBlocks - 1; ++i )
			for ( int k = 0; k < prfLen; ++k )
				keyBytes[pos++] = ti[i][k];

		for ( int k = 0; k < lastBlockLen; ++k )
			keyBytes[pos++] = ti[numBlocks - 1][k];

		return keyBytes;
	}

	/**
	 * Any failure to obtain the DESede cipher becomes an InternalError.
	 */
	public PBEwSHA1aDESedecbc() {
		try {
			cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		} catch(Exception e) {
			throw new InternalError("DESede/CBC/PKCS5Padding not found");
		}
	}

	/**
	 * Uses the last 8 bytes as the IV; for 32 bytes the offset is 24, right after the 24 key
	 * bytes.
	 */
	private IvParameterSpec createIv(byte[] bytes) {
		int offset = bytes.length - ivLength;
		return new IvParameterSpec(bytes, offset, ivLength);
	}
}
