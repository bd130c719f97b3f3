/*
 * Converts between PBE key specs and PBESecretKey objects for the SecretKeyFactory framework. A
 * password becomes key bytes by keeping the low eight bits of each char. Going back, each signed
 * byte is widened to a char, so only characters below 128 round-trip exactly.
 */
package oracle.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class PBESecretKeyFactory extends SecretKeyFactorySpi {

/**
 * Creates a PBESecretKeyFactory object.
**/
public PBESecretKeyFactory() {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass( this.getClass() );
}

protected SecretKey engineGenerateSecret(KeySpec keySpec) 
    throws InvalidKeySpecException {
    if (keySpec instanceof PBEKeySpec) {
	char[] passwdChars = ((PBEKeySpec)keySpec).getPassword();
	// Uses the same narrowing as PBESecretKey's char constructor.
	byte[]	passwd = new byte[passwdChars.length];
        for (int i = 0; i < passwdChars.length; i++) 
	    passwd[i] = (byte) passwdChars[i];
	return new PBESecretKey(passwd);
    }
    else if(keySpec instanceof SecretKeySpec)
	return new PBESecretKey(((SecretKeySpec)keySpec).getEncoded());
    else
    	throw new InvalidKeySpecException("Bad keyspec for PBE");
}
protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
     throws InvalidKeySpecException {
    // Any failure, such as a key whose getEncoded returns null, is reported as
    // InvalidKeySpecException; the requested keySpec class is never checked.
    try {
        byte[] passwd = key.getEncoded();
        char[] passwdChars = new char[passwd.length];
        for (int i = 0; i < passwd.length; i++) 
	    passwdChars[i] = (char) passwd[i];
        return new PBEKeySpec(passwdChars);
    } catch (Exception e) {
        throw new InvalidKeySpecException("Bad Key Spec for PBE.");
    }
}

protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    // Only keys that report the algorithm PBE are accepted, and their encoded bytes are rewrapped
    // in a new PBESecretKey.
    if (key.getAlgorithm().equals("PBE"))
        return new PBESecretKey(key.getEncoded());
    else
	throw new InvalidKeyException("Bad Key for PBE.");	
}
} // PBESecretKeyFactory
