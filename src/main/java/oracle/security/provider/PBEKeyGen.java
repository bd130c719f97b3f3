package oracle.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEKeyGen extends KeyGeneratorSpi {

/**
 * Creates a PBEKeyGen object.
**/
public PBEKeyGen() {
    ProviderCheck.checkProvider();
    ProviderCheck.checkClass( this.getClass() );
}

protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
    // only a PBEParameterSpec is accepted; its contents are not used
    if (!(params instanceof PBEParameterSpec))
	throw new InvalidAlgorithmParameterException("The input Parameter is not PBEParameterSpec.");
    this.random = random;
}

protected SecretKey engineGenerateKey() {
    // without an init, the JDK hands no random source: one is made on first use
    if (random == null)
	random = new SecureRandom();
    byte[] keyBytes = new byte[keySize/8];
    random.nextBytes(keyBytes);
    return new PBESecretKey(keyBytes);
}

protected void engineInit(int keysize, SecureRandom random) {
    if (keysize < 64) {
	throw new InvalidParameterException("keysize is too small");
    }
    this.keySize = keysize;
    this.random = random;
}

protected void engineInit(SecureRandom random) {
    // we must have a keysize given 
    engineInit(128, random);
}
private int	keySize = 64;
private SecureRandom random;

} // PBEKeyGen
