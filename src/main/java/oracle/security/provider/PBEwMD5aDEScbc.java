/*
 * Implements password-based encryption. It derives a DES key and a CBC IV from a password with
 * iterated MD5, then hands the actual encryption to a DES/CBC/PKCS5Padding cipher obtained from
 * the installed providers. All three engineInit variants lead to the AlgorithmParameterSpec form.
 * When no parameters are given, that form creates a random salt and uses the default count,
 * records both in params, derives the material and initializes the inner cipher. The cipher and
 * params fields are inherited from PBECipherBase.
 */
package oracle.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEwMD5aDEScbc extends PBECipherBase {
/**
 * DES keys are eight bytes, so the first eight derived bytes form the key and the next block-size
 * bytes form the IV.
 */
private static int desKeyLength = 8;

/**
 * Creates a PBEwMD5aDEScbc object.
**/
public PBEwMD5aDEScbc() {
    try {
        // Any failure here becomes an InternalError, so this object cannot be constructed without
        // a DES/CBC/PKCS5Padding cipher.
        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    } catch (Exception e) {
	throw new InternalError("DES/CBC/PKCS5Padding is not implemented");
    }
}

protected void engineInit (int opmode, Key key, SecureRandom random) 
			throws InvalidKeyException {
    try {
	// A null spec makes the full init create a salt; any InvalidAlgorithmParameterException it
	// raises during derivation or cipher setup surfaces here as an InternalError.
	engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException iape) {
	throw new InternalError(iape.getMessage());
    }
}

protected void engineInit(int opmode,Key key, AlgorithmParameterSpec aps, SecureRandom random) 
		throws InvalidKeyException,	InvalidAlgorithmParameterException {
    if (!(key instanceof SecretKey)) {
	throw new InvalidKeyException("key is not SecretKey");
    }
    
    if (key == null || !(key instanceof SecretKey)) 
	throw new InvalidKeyException("Missing password");

    if (aps != null && !(aps instanceof PBEParameterSpec))
	throw new InvalidAlgorithmParameterException("parameter is not PBEParameterSpec");

    try {
	// If aps is null, initialize the params with a random salt
	// and the default iteration count.
        if (aps == null) {
	    if (random == null) {
		// Looked up by name, so any installed provider offering SHA1PRNG may answer.
		random = SecureRandom.getInstance("SHA1PRNG");
	    }
	    // salt size is equal to block size
	    byte[]	salt = new byte[cipher.getBlockSize()]; 
	    random.nextBytes(salt);
	    // DEFAULTCOUNT, initialized to 1000, sets the number of MD5 rounds.
	    aps = new PBEParameterSpec(salt, PBEParameters.DEFAULTCOUNT);
        }

        // Initialize parameters
        params = AlgorithmParameters.getInstance("PBE");
        // params keeps the salt and count so they can be read back, which decryption with the same
        // password needs.
        params.init(aps);

        // initialize the Cipher with IV
        byte[]	baseMaterial = deriveKey(key, (PBEParameterSpec)aps);
        IvParameterSpec iv = makeIv(baseMaterial);
        SecretKey k = makeDesKey(baseMaterial);
        cipher.init(opmode, k, iv, random);
    } catch (Exception e) {
	// Every failure in this block, including the too-short check in makeIv, is reported as
	// InvalidAlgorithmParameterException carrying the cause's message.
	throw new InvalidAlgorithmParameterException(e.getMessage());
    }
}

protected void engineInit(int opmode, Key key, AlgorithmParameters param, SecureRandom random)	
	throws InvalidKeyException, InvalidAlgorithmParameterException {
    // A null param is allowed and leads to a freshly generated salt.
    if ((param != null) && !param.getAlgorithm().equals("PBE")) {
	throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");
    }
    try {
	// This assignment is replaced by a new instance when the full init runs.
	params = param;
        AlgorithmParameterSpec aps = null;
	if (param != null) {
		// The spec class is loaded by name; if it cannot be found, that is treated as an internal
		// error.
		aps = params.getParameterSpec((Class<PBEParameterSpec>)Class.forName("javax.crypto.spec.PBEParameterSpec"));
	}
	engineInit(opmode, key, aps, random);
    } catch (InvalidParameterSpecException ipse) {
	throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");
    } catch (ClassNotFoundException e) {
	throw new InternalError("PBEParameterSpec is not found");
    }
}

// The DES key is taken from the first bytes of the derived material.
private SecretKey makeDesKey(byte[] baseMaterial) {
    byte[]   desKey = new byte[desKeyLength];
    System.arraycopy(baseMaterial, 0, desKey, 0, desKeyLength);
    return new DESSecretKey(desKey);
}

private IvParameterSpec makeIv(byte[] baseMaterial) throws InvalidKeyException {
    // MD5 yields 16 bytes, exactly 8 key bytes plus an 8-byte block, so any count of at least 1
    // passes. With a count of 0, an empty password and an 8-byte salt give only 8 bytes and fail
    // here.
    if (baseMaterial.length < desKeyLength + cipher.getBlockSize()) {
	throw new InvalidKeyException("Key is too small to generate IV");
    }
    return new IvParameterSpec(baseMaterial, desKeyLength, cipher.getBlockSize());
}

// Derive baseMaterial from password and salt.
private byte[] deriveKey(Key key, PBEParameterSpec pbeparams) throws NoSuchAlgorithmException {
	byte[]	secret = key.getEncoded();
	byte[]	salt = pbeparams.getSalt();
	int	iterationCount = pbeparams.getIterationCount();
	MessageDigest md5 = MessageDigest.getInstance("MD5");
	// The first round digests the password bytes followed by the salt.
	byte[]	protoKey = new byte[secret.length+salt.length];
	System.arraycopy(secret, 0, protoKey, 0, secret.length);
	System.arraycopy(salt, 0, protoKey, secret.length, salt.length);

	md5.reset();
	// Each round hashes the previous output, so later rounds digest 16 bytes; a count of 0 returns
	// the concatenation unhashed.
	for (int i = 0; i < iterationCount; i++) 
  	    protoKey = md5.digest(protoKey);
	return protoKey;
	
}
} // PBEwMD5aDEScbc
