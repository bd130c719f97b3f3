/*
 * Converts Diffie-Hellman keys between key objects and key specs. Specs become DHPubKey or
 * DHPrivKey objects built from the key value and a DHParameterSpec of p and g. Keys become
 * DHPrivateKeySpec or DHPublicKeySpec by copying x or y together with p and g. Encoded input is
 * accepted only for public keys and is passed to DHPubKey unparsed. Because the specs carry only p
 * and g, any exponent length in the key's parameters is lost on a round trip through a spec, while
 * engineTranslateKey keeps the original parameter object.
 */
package oracle.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class DHKeyFactory extends KeyFactorySpi {

    protected KeySpec engineGetKeySpec(Key k, Class clazz) throws InvalidKeySpecException {
        String clazzName = clazz.getName();
        KeySpec keySpec = null;
        // The requested class is matched by name suffix and must fit the key's type; asking for
        // DHPublicKeySpec with a private key throws.
        if (clazzName.endsWith("DHPrivateKeySpec") && (k instanceof DHPrivateKey)) {
            DHPrivateKey key = (DHPrivateKey) k;
            DHParameterSpec params = key.getParams();
            keySpec = new DHPrivateKeySpec(key.getX(), params.getP(), params.getG());
        } else if (clazzName.endsWith("DHPublicKeySpec") && k instanceof DHPublicKey) {
            DHPublicKey key = (DHPublicKey) k;
            DHParameterSpec params = key.getParams();
            keySpec = new DHPublicKeySpec(key.getY(), params.getP(), params.getG());
        } else {
            throw new InvalidKeySpecException(clazz + " is not for DH Key.");
        }
        return keySpec;
    }

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof DHPublicKeySpec) {
            DHPublicKeySpec dhKeySpec = (DHPublicKeySpec) keySpec;
            DHParameterSpec dHParamSpec = new DHParameterSpec(dhKeySpec.getP(), dhKeySpec.getG());
            return new DHPubKey(dhKeySpec.getY(), dHParamSpec);
        } else if (keySpec instanceof EncodedKeySpec) {
            byte[] bytes = ((EncodedKeySpec) keySpec).getEncoded();
            // The encoded bytes go to DHPubKey with null parameters, and any parsing is left to
            // that constructor.
            return new DHPubKey(bytes, null);
        }
        throw new InvalidKeySpecException("Input is not DHPublicKeySpec");
    }

    protected Key engineTranslateKey(Key k) throws InvalidKeyException {
        // Any key that implements the DH interfaces is rebuilt as this provider's own key type
        // from x or y and its parameters.
        if (k instanceof DHPrivateKey) {
            DHPrivateKey key = (DHPrivateKey) k;
            DHParameterSpec params = key.getParams();
            return new DHPrivKey(key.getX(), params);
        } else if (k instanceof DHPublicKey) {
            DHPublicKey key = (DHPublicKey) k;
            DHParameterSpec params = key.getParams();
            return new DHPubKey(key.getY(), params);
        } else {
            throw new InvalidKeyException("This key is not DH Key.");
        }
    }

    public DHKeyFactory() {
        super();
        ProviderCheck.checkProvider();
        ProviderCheck.checkClass(getClass());
    }

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // Only DHPrivateKeySpec is handled here; encoded private key specs throw.
        if (keySpec instanceof DHPrivateKeySpec) {
            DHPrivateKeySpec dhKeySpec = (DHPrivateKeySpec) keySpec;
            DHParameterSpec dhParamSpec = new DHParameterSpec(dhKeySpec.getP(), dhKeySpec.getG());
            return new DHPrivKey(dhKeySpec.getX(), dhParamSpec);
        } else {
            throw new InvalidKeySpecException("The specified keyspec is not " + "supported");
        }
    }
}
