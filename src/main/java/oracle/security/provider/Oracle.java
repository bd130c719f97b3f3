/*
 * Registers a JCA provider named Oracle whose constructor fills the provider's property map with
 * service entries. Each entry maps a key of the form type.algorithm, such as MessageDigest.MD5, to
 * a class name built from the package prefix. Each Alg.Alias key maps another name to an algorithm
 * name that is already registered. The puts run inside a privileged action so they can succeed
 * when a security manager limits the caller. Every entry is added during construction, so lookups
 * through this provider see them as soon as the constructor returns.
 */
package oracle.security.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

//
// Service Provider for java cryptographic extentions
//

public final class Oracle extends Provider {
  /**
   * Passed to the superclass as the provider's info string.
   */
  private static String providerInfo = "Oracle Cryptographic Service Provider Pure Java v1.0";
  /**
   * Joined to short class names, so MD5 resolves to oracle.security.provider.MD5.
   */
  private static String packagePrefix = "oracle.security.provider.";

 public Oracle() {
      // The name Oracle and version 1.0 identify this provider to Security lookups.
      super("Oracle",1.0, providerInfo) ; 

    AccessController.doPrivileged(new PrivilegedAction() {
      // Holds the enclosing instance so that run can call put on the provider under construction.
      private final Oracle provider;

      {
            // The instance initializer captures the outer object before run is invoked.
            provider = Oracle.this;
      }

      public Object run() {
      provider.put ("MessageDigest.MD5",packagePrefix + "MD5");
      provider.put ("MessageDigest.SHA1",packagePrefix + "SHA1");
          // Alias values name a target algorithm, not a class: asking for SHA-1 is redirected to
          // the SHA1 entry, and from there to oracle.security.provider.SHA1.
          provider.put("Alg.Alias.MessageDigest.SHA-1", "SHA1");
          provider.put("Alg.Alias.MessageDigest.SHA", "SHA1");
      provider.put ("Alg.Alias.MessageDigest.SH1","SHA1");
      // The SecureRandom service named SHA1PRNG is backed by SecureRandSH1; the PBE cipher below
      // looks this name up when no random source is supplied.
      provider.put ("SecureRandom.SHA1PRNG", packagePrefix + "SecureRandSH1");
          provider.put("Alg.Alias.SecureRandom.SHAPRNG", "SHA1PRNG");
      provider.put ("Alg.Alias.SecureRandom.SH1PRNG","SHA1PRNG");

      provider.put ("KeyPairGenerator.DH", packagePrefix + "DHKeyPairGen");
      provider.put ("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");

          provider.put ("KeyFactory.DH",packagePrefix + "DHKeyFactory");
          provider.put ("Alg.Alias.KeyFactory.DiffieHellman", "DH");
      provider.put ("AlgorithmParameterGenerator.DH",packagePrefix + "DHParameterGenerator");
          provider.put ("Alg.Alias.AlgorithmParameterGenerator.DiffieHellman", "DH");

      provider.put ("KeyAgreement.DH",packagePrefix + "DiffieHellman");
          provider.put ("Alg.Alias.KeyAgreement.DiffieHellman", "DH");
          provider.put ("Cipher.DES", packagePrefix + "DES");
          provider.put ("Cipher.PBEWithMD5AndDES", packagePrefix + "PBEwMD5aDEScbc");
      // Both aliases, including the bare name PBE, resolve to the MD5 and DES cipher.
      provider.put ("Alg.Alias.Cipher.PBEwMD5aDES","PBEWithMD5AndDES");
      provider.put ("Alg.Alias.Cipher.PBE","PBEWithMD5AndDES");
          // The five aliases that follow all resolve to this single entry.
          provider.put ("Cipher.PBEWithSHA1AndDESede", packagePrefix + "PBEwSHA1aDESedecbc");
          provider.put ("Alg.Alias.Cipher.PBEwSHA1aDESede","PBEWithSHA1AndDESede");
          provider.put ("Alg.Alias.Cipher.PBEWithSHA1And3DES","PBEWithSHA1AndDESede");
          provider.put ("Alg.Alias.Cipher.PBEwSHA1a3DES","PBEWithSHA1AndDESede");
          provider.put ("Alg.Alias.Cipher.PBEWithSHAAndDESede","PBEWithSHA1AndDESede");
          provider.put ("Alg.Alias.Cipher.PBEwSHAa3DES","PBEWithSHA1AndDESede");
          provider.put ("Cipher.DESede", packagePrefix + "DESede");
          provider.put ("Alg.Alias.Cipher.TripleDES", "DESede");
          provider.put ("Alg.Alias.Cipher.DES3", "DESede");

      provider.put ("KeyGenerator.DES",packagePrefix + "DESKeyGen");
          provider.put ("KeyGenerator.DESede",packagePrefix + "DES3KeyGen");
          provider.put ("Alg.Alias.KeyGenerator.DES3", "DESede");
          provider.put ("Alg.Alias.KeyGenerator.TripleDES", "DESede");
          provider.put ("KeyGenerator.HmacMD5", packagePrefix + "HmacMD5KeyGen");
      // The class name is written out in full, equal to the prefix plus HmacSH1KeyGen.
      provider.put ("KeyGenerator.HmacSHA1","oracle.security.provider.HmacSH1KeyGen");
          provider.put ("Alg.Alias.KeyGenerator.HmacSHA", "HmacSHA1");
          provider.put ("Alg.Alias.KeyGenerator.HmacSH1", "HmacSHA1");
          provider.put ("Alg.Alias.KeyGenerator.HmacSHA-1", "HmacSHA1");

      // Both PBE cipher names below reach this key generator through aliases.
      provider.put ("KeyGenerator.PBE", packagePrefix + "PBEKeyGen");
      provider.put ("Alg.Alias.KeyGenerator.PBEwMD5aDES", "PBE");
      provider.put ("Alg.Alias.KeyGenerator.PBEWithMD5AndDES", "PBE");

          provider.put ("SecretKeyFactory.DES", packagePrefix + "DESSecretKeyFactory");
          provider.put ("SecretKeyFactory.PBEWithMD5AndDES",packagePrefix + "PBESecretKeyFactory");
          provider.put ("Alg.Alias.SecretKeyFactory.PBEwMD5aDES","PBEWithMD5AndDES");
          provider.put ("Alg.Alias.SecretKeyFactory.PBE","PBEWithMD5AndDES");
          provider.put ("SecretKeyFactory.DESede", packagePrefix + "DESedeKeyFactory");
          provider.put ("Alg.Alias.SecretKeyFactory.DES3", "DESede");
          provider.put ("Alg.Alias.SecretKeyFactory.TripleDES", "DESede");

      provider.put ("AlgorithmParameters.DH", packagePrefix + "DHParameters");
          provider.put ("Alg.Alias.AlgorithmParameters.DiffieHellman", "DH");
          provider.put ("AlgorithmParameters.DES",packagePrefix + "DESParameters");
          provider.put ("AlgorithmParameters.PBE",packagePrefix + "PBEParameters");
          provider.put ("AlgorithmParameters.DESede",packagePrefix + "DES3Parameters");
          provider.put ("Alg.Alias.AlgorithmParameters.DES3", "DESede");
          provider.put ("Alg.Alias.AlgorithmParameters.TripleDES", "DESede");

          provider.put ("Mac.HmacMD5", packagePrefix + "HmacMD5");
          provider.put ("Mac.HmacSHA1", packagePrefix + "HmacSH1");
          provider.put ("Alg.Alias.Mac.HmacSHA-1", "HmacSHA1");
          provider.put ("Alg.Alias.Mac.HmacSH1", "HmacSHA1");
          provider.put ("Alg.Alias.Mac.HmacSHA", "HmacSHA1");
      // The result is discarded, because the constructor ignores what doPrivileged returns.
      return null;
      }
    } );
  }
}
