/*
 * Tests the registered "Oracle" provider by asking the JCA for each service by name with that
 * provider object. Most results are checked against the JDK's own "SUN" or "SunJCE" providers, and
 * the rest by round trips or fixed expected bytes. The provider is added once before all tests and
 * shared through a static field. One test moves it to the front of the provider list and puts it
 * back in a finally block, because the other tests share that global list. The last test loads the
 * provider from a jar through an isolated class loader.
 */
package oracle.security.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.*;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.crypto.*;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each service asked for by name from the registered provider, as a user would. */
class ServicesTest {
    /**
     * Set once by register() and passed as a Provider object to every getInstance call, so the
     * lookups never fall through to other providers.
     */
    static Provider oracle;
    /**
     * 45 bytes: 17 for the first phrase and 28 for the rest, so it is not a multiple of the 8-byte
     * DES block and forces padding to act.
     */
    static final byte[] DATA = "seventeen bytes!!and some more to span blocks".getBytes();
    /**
     * Also used as the 8-byte PBE salt and as the source of the DH parameters' seed value
     * elsewhere in this class.
     */
    static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };
    /**
     * 48 hex digits give 24 bytes; the leading digit is 0, so toByteArray adds no sign byte and
     * the array is exactly a DESede key.
     */
    static final byte[] KEY24 = new BigInteger("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123", 16).toByteArray();

    @BeforeAll
    static void register() {
        Security.addProvider(new Oracle());
        oracle = Security.getProvider("Oracle");
    }

    /**
     * BigInteger(1, b) reads the bytes as unsigned, and the width of twice the length pads leading
     * zeros back, so {0x00, 0x0f} gives "000f" rather than "f".
     */
    static String hex(byte[] b) {
        return String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }

    /**
     * ECB modes have no IV, so a null spec selects the two-argument init instead of passing null.
     */
    static Cipher init(Cipher c, int mode, Key key, AlgorithmParameterSpec spec) throws Exception {
        if (spec == null) {
            c.init(mode, key);
        } else {
            c.init(mode, key, spec);
        }
        return c;
    }

    @Test
    void digestsGiveTheStandardValues() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                hex(MessageDigest.getInstance("MD5", oracle).digest("abc".getBytes())));
        for (String name : new String[] { "SHA1", "SHA-1", "SHA" }) {
            assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                    hex(MessageDigest.getInstance(name, oracle).digest("abc".getBytes())));
        }
        byte[] million = new byte[1000000];
        Arrays.fill(million, (byte) 'a');
        assertArrayEquals(MessageDigest.getInstance("MD5", "SUN").digest(million),
                MessageDigest.getInstance("MD5", oracle).digest(million));
        assertArrayEquals(MessageDigest.getInstance("SHA1", "SUN").digest(million),
                MessageDigest.getInstance("SHA1", oracle).digest(million));
    }

    @Test
    void desAndDesedeCiphersRoundTripInEveryModeAndPadding() throws Exception {
        // Copying 8, 16 and 24 bytes of KEY24 tests single DES, two-key DESede and three-key
        // DESede.
        byte[][] keys = { Arrays.copyOf(KEY24, 8), Arrays.copyOf(KEY24, 16), KEY24 };
        String[] modes = { "CBC/PKCS5Padding", "CBC/NoPadding", "CBC/ZeroesPadding", "CBC/OraclePadding",
                "ECB/PKCS5Padding", "ECB/NoPadding", "ECB/ZeroesPadding", "ECB/OraclePadding", "CFB/NoPadding" };
        for (byte[] raw : keys) {
            String alg = raw.length == 8 ? "DES" : "DESede";
            SecretKey key = new SecretKeySpec(raw, alg);
            // the JDK's DESede takes only 24 bytes: K1 K2 K1 is the same two-key cipher
            byte[] jdkRaw = Arrays.copyOf(raw, raw.length == 8 ? 8 : 24);
            // For a 16-byte key, copyOf pads to 24 with zeros and this copies the first 8 bytes
            // into positions 16 to 23; for 8 or 24 bytes it copies nothing.
            System.arraycopy(raw, 0, jdkRaw, raw.length, jdkRaw.length - raw.length);
            for (String mode : modes) {
                String name = alg + "/" + mode;
                IvParameterSpec iv = mode.startsWith("ECB") ? null : new IvParameterSpec(IV);
                // NoPadding block modes need whole blocks, so they get the first 40 bytes (5
                // blocks); CFB and the padded modes get all 45.
                byte[] in = mode.startsWith("CFB") || !mode.endsWith("NoPadding") ? DATA : Arrays.copyOf(DATA, 40);
                Cipher enc = init(Cipher.getInstance(name, oracle), Cipher.ENCRYPT_MODE, key, iv);
                byte[] ct = enc.doFinal(in);
                Cipher dec = Cipher.getInstance(name, oracle);
                // The decryptor takes its IV from the encryptor's parameters rather than from the
                // local spec, which also tests getParameters.
                dec.init(Cipher.DECRYPT_MODE, key, enc.getParameters());
                assertArrayEquals(in, dec.doFinal(ct), name);
                // Only these two padding names are compared with SunJCE; the zeroes and Oracle
                // paddings are checked by the round trip alone.
                if (mode.endsWith("PKCS5Padding") || mode.endsWith("NoPadding")) {
                    Cipher jdk = init(Cipher.getInstance(name, "SunJCE"), Cipher.ENCRYPT_MODE,
                            new SecretKeySpec(jdkRaw, alg), iv);
                    assertArrayEquals(jdk.doFinal(in), ct, name);
                }
            }
        }
    }

    @Test
    void pbeCiphersDecryptWithTheirOwnParameters() throws Exception {
        // A single password key from the MD5 factory serves both PBE ciphers.
        SecretKey password = SecretKeyFactory.getInstance("PBEWithMD5AndDES", oracle)
                .generateSecret(new PBEKeySpec("secret".toCharArray()));
        for (String name : new String[] { "PBEWithMD5AndDES", "PBEWithSHA1AndDESede" }) {
            Cipher enc = Cipher.getInstance(name, oracle);
            // No parameters are given, so the encryptor chooses its own; decryption works only if
            // getParameters hands them back.
            enc.init(Cipher.ENCRYPT_MODE, password);
            byte[] ct = enc.doFinal(DATA);
            Cipher dec = Cipher.getInstance(name, oracle);
            dec.init(Cipher.DECRYPT_MODE, password, enc.getParameters());
            assertArrayEquals(DATA, dec.doFinal(ct), name);
        }
    }

    @Test
    void pbeWithMd5AndDesEqualsTheJdksForShortAndLongPasswords() throws Exception {
        // The 8-byte IV doubles as the salt, with 1000 iterations, shared by both providers so
        // their outputs must match byte for byte.
        PBEParameterSpec salt = new PBEParameterSpec(IV, 1000);
        for (String password : new String[] { "secret", "a password of more than sixteen bytes" }) {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray());
            Cipher ours = Cipher.getInstance("PBEWithMD5AndDES", oracle);
            // The key comes from this provider's generic "PBE" factory, while SunJCE uses its own
            // PBEWithMD5AndDES factory.
            ours.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBE", oracle).generateSecret(spec), salt);
            Cipher jdk = Cipher.getInstance("PBEWithMD5AndDES", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES", "SunJCE").generateSecret(spec), salt);
            assertArrayEquals(jdk.doFinal(DATA), ours.doFinal(DATA), password);
        }
    }

    @Test
    void pbeWithSha1AndDesedeIsPbkdf2WithHmacSha1() throws Exception {
        char[] password = "a password of twenty or more characters".toCharArray();
        Cipher ours = Cipher.getInstance("PBEWithSHA1AndDESede", oracle);
        ours.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBE", oracle).generateSecret(new PBEKeySpec(password)),
                new PBEParameterSpec(IV, 1000));
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE")
                .generateSecret(new PBEKeySpec(password, IV, 1000, 256)).getEncoded();
        Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, 24, "DESede"), new IvParameterSpec(derived, 24, 8));
        // SunJCE decrypts this provider's ciphertext with the PBKDF2 key and IV, so equality
        // proves the derivation matches.
        assertArrayEquals(DATA, jdk.doFinal(ours.doFinal(DATA)));
    }

    @Test
    void keyGeneratorsGiveKeysOfTheirSize() throws Exception {
        String[] names = { "DES", "DESede", "HmacMD5", "HmacSHA1", "PBE" };
        // Expected encoded lengths in bytes, matched by index to the names above.
        int[] lengths = { 8, 24, 16, 20, 16 };
        for (int i = 0; i < names.length; i++) {
            KeyGenerator generator = KeyGenerator.getInstance(names[i], oracle);
            assertNotNull(generator.generateKey(), names[i]); // without init, each has a default
            // Only a random source is given, so the default key size stays in force for the length
            // check.
            generator.init(new SecureRandom());
            assertEquals(lengths[i], generator.generateKey().getEncoded().length, names[i]);
        }
        byte[] des = KeyGenerator.getInstance("DES", oracle).generateKey().getEncoded();
        // Every byte of a generated DES key must have odd parity, and the key must not be one of
        // the weak DES keys.
        assertTrue(DESKeySpec.isParityAdjusted(des, 0));
        assertFalse(DESKeySpec.isWeak(des, 0));
    }

    @Test
    void hmacsEqualTheJdks() throws Exception {
        for (String name : new String[] { "HmacMD5", "HmacSHA1" }) {
            SecretKey key = KeyGenerator.getInstance(name, oracle).generateKey();
            Mac ours = Mac.getInstance(name, oracle);
            ours.init(key);
            Mac jdk = Mac.getInstance(name, "SunJCE");
            // The key bytes are rewrapped so SunJCE gets a plain SecretKeySpec rather than this
            // provider's key class.
            jdk.init(new SecretKeySpec(key.getEncoded(), name));
            assertArrayEquals(jdk.doFinal(DATA), ours.doFinal(DATA), name);
        }
    }

    /**
     * Runs a two-party DH exchange on one generator's group and returns Alice's DES key. Bob's
     * public key passes through this provider's KeyFactory as a DHPublicKeySpec and back, while
     * Alice's goes straight across, so the factory must rebuild an equal key. Both raw secrets and
     * both derived DES keys must match.
     */
    static SecretKey agree(KeyPairGenerator pairs) throws Exception {
        KeyPair alice = pairs.generateKeyPair();
        KeyPair bob = pairs.generateKeyPair();
        KeyFactory factory = KeyFactory.getInstance("DH", oracle);
        PublicKey bobPublic = factory.generatePublic(factory.getKeySpec(bob.getPublic(), DHPublicKeySpec.class));
        KeyAgreement a = KeyAgreement.getInstance("DH", oracle);
        a.init(alice.getPrivate());
        a.doPhase(bobPublic, true);
        KeyAgreement b = KeyAgreement.getInstance("DH", oracle);
        b.init(bob.getPrivate());
        b.doPhase(alice.getPublic(), true);
        assertArrayEquals(a.generateSecret(), b.generateSecret());
        SecretKey desA = a.generateSecret("DES");
        assertEquals("DES", desA.getAlgorithm());
        assertArrayEquals(desA.getEncoded(), b.generateSecret("DES").getEncoded());
        return desA;
    }

    @Test
    void diffieHellmanPartiesAgreeOnGeneratedParameters() throws Exception {
        // Size 0 skips init, and the bit-length check then expects the default 1024-bit prime.
        for (int size : new int[] { 0, 512, 768, 1024, 1536 }) {
            AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DH", oracle);
            if (size > 0) {
                generator.init(size);
            }
            DHParameterSpec group = generator.generateParameters().getParameterSpec(DHParameterSpec.class);
            assertEquals(size > 0 ? size : 1024, group.getP().bitLength());
            KeyPairGenerator pairs = KeyPairGenerator.getInstance("DH", oracle);
            pairs.initialize(group);
            agree(pairs);
        }
    }

    @Test
    void diffieHellmanWithAShortPrivateExponent() throws Exception {
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DH", oracle);
        // Asks for a 1024-bit prime with a 160-bit private exponent length, which the key pair
        // check below depends on.
        generator.init(new DHGenParameterSpec(1024, 160));
        DHParameterSpec group = generator.generateParameters().getParameterSpec(DHParameterSpec.class);
        KeyPairGenerator pairs = KeyPairGenerator.getInstance("DH", oracle);
        pairs.initialize(group);
        assertTrue(((DHPrivateKey) pairs.generateKeyPair().getPrivate()).getX().bitLength() <= 160);
        agree(pairs);
        // without a private key, init draws x: of l bits, or of one bit less than p when l is 0
        PublicKey other = pairs.generateKeyPair().getPublic();
        // Twenty agreements against the same public key must give more than 4 distinct secrets, so
        // each init must draw a fresh random exponent.
        for (int l : new int[] { 0, 16 }) {
            Set<BigInteger> secrets = new HashSet<>();
            for (int i = 0; i < 20; i++) {
                KeyAgreement a = KeyAgreement.getInstance("DH", oracle);
                a.init(null, new DHParameterSpec(group.getP(), group.getG(), l));
                a.doPhase(other, true);
                secrets.add(new BigInteger(a.generateSecret()));
            }
            assertTrue(secrets.size() > 4, "l = " + l);
        }
    }

    @Test
    void diffieHellmanWithThisProviderFirst() throws Exception {
        // Moving the provider to position 1 makes the provider-less getInstance below resolve to
        // it.
        Security.removeProvider("Oracle");
        Security.insertProviderAt(oracle, 1);
        try {
            // no parameters: they come from this provider's generator, and the DES key from its factory
            assertSame(oracle, AlgorithmParameterGenerator.getInstance("DH").getProvider());
            KeyPairGenerator pairs = KeyPairGenerator.getInstance("DH", oracle);
            // Initialising first with 768 and then 1024 checks that a later size replaces the
            // earlier one.
            pairs.initialize(768);
            pairs.generateKeyPair();
            pairs.initialize(1024);
            assertEquals(1024, ((DHPublicKey) pairs.generateKeyPair().getPublic()).getParams().getP().bitLength());
            assertTrue(agree(pairs) instanceof DESSecretKey);
        } finally {
            // Puts the provider back at the end of the list, as register() left it, even if an
            // assertion fails.
            Security.removeProvider("Oracle");
            Security.addProvider(oracle);
        }
    }

    @Test
    void algorithmParametersRoundTripAndMatchTheJdk() throws Exception {
        // A prime near the unsigned value of KEY24 with generator 2 and exponent length 160 keeps
        // the DH encoding small and fixed.
        DHParameterSpec dh = new DHParameterSpec(new BigInteger(1, KEY24).nextProbablePrime(), BigInteger.valueOf(2), 160);
        AlgorithmParameterSpec[] specs = { dh, new IvParameterSpec(IV), new IvParameterSpec(IV), new PBEParameterSpec(IV, 1000) };
        String[] names = { "DH", "DES", "DESede", "PBE" };
        for (int i = 0; i < names.length; i++) {
            AlgorithmParameters ours = AlgorithmParameters.getInstance(names[i], oracle);
            ours.init(specs[i]);
            AlgorithmParameters back = AlgorithmParameters.getInstance(names[i], oracle);
            // Each parameter set is rebuilt from its own encoding, which must then re-encode to
            // the same bytes.
            back.init(ours.getEncoded());
            assertArrayEquals(ours.getEncoded(), back.getEncoded(), names[i]);
        }
        // SunJCE encodes the DH and PBE parameters and this provider decodes them; SunJCE names
        // the PBE ones PBEWithMD5AndDES and this provider calls them "PBE".
        for (AlgorithmParameterSpec spec : new AlgorithmParameterSpec[] { dh, specs[3] }) {
            String name = spec == dh ? "DH" : "PBEWithMD5AndDES";
            AlgorithmParameters jdk = AlgorithmParameters.getInstance(name, "SunJCE");
            jdk.init(spec);
            AlgorithmParameters ours = AlgorithmParameters.getInstance(spec == dh ? "DH" : "PBE", oracle);
            ours.init(jdk.getEncoded());
            assertArrayEquals(jdk.getEncoded(), ours.getEncoded(), name);
        }
    }

    @Test
    void secretKeyFactoriesBuildKeys() throws Exception {
        SecretKey password = SecretKeyFactory.getInstance("PBEWithMD5AndDES", oracle)
                .generateSecret(new PBEKeySpec("pw".toCharArray()));
        // A PBE key's encoding is the password's bytes.
        assertArrayEquals("pw".getBytes(), password.getEncoded());
        // The same DESede factory must answer to all three aliases.
        for (String name : new String[] { "DESede", "TripleDES", "DES3" }) {
            SecretKey key = SecretKeyFactory.getInstance(name, oracle).generateSecret(new DESedeKeySpec(KEY24));
            assertArrayEquals(KEY24, key.getEncoded(), name);
        }
        SecretKeyFactory des = SecretKeyFactory.getInstance("DES", oracle);
        byte[] raw = Arrays.copyOf(KEY24, 8);
        SecretKey key = des.generateSecret(new DESKeySpec(raw));
        // The DES factory must accept a DESKeySpec or a SecretKeySpec, translate a foreign key,
        // and give either spec class back with the same 8 bytes.
        assertArrayEquals(raw, des.generateSecret(new SecretKeySpec(raw, "DES")).getEncoded());
        assertArrayEquals(raw, des.translateKey(new SecretKeySpec(raw, "DES")).getEncoded());
        assertArrayEquals(raw, ((DESKeySpec) des.getKeySpec(key, DESKeySpec.class)).getKey());
        assertArrayEquals(raw, ((SecretKeySpec) des.getKeySpec(key, SecretKeySpec.class)).getEncoded());
    }

    @Test
    void desKeysBuiltDirectly() {
        // The no-argument constructor draws a random 8-byte key, so two instances are expected to
        // differ.
        assertEquals(8, new DESSecretKey().getEncoded().length);
        assertFalse(Arrays.equals(new DESSecretKey().getEncoded(), new DESSecretKey().getEncoded()));
        byte[] raw = Arrays.copyOf(KEY24, 8);
        DESSecretKey weak = new DESSecretKey(raw, 40);
        assertEquals(40, weak.getKeySize());
        // From the raw bytes 0123456789abcdef, the first five bytes stay, the sixth goes from ab
        // to a8 and the last two become 01.
        assertEquals("0123456789a80101", hex(weak.getEncoded()));
    }

    @Test
    void providerWorksFromItsJar(@TempDir Path dir) throws Exception {
        // The compiled classes are read from the directory the provider class was loaded from and
        // copied into a jar.
        Path classes = Paths.get(Oracle.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = dir.resolve("security.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                Stream<Path> files = Files.walk(classes)) {
            // The cast to Iterable lets a for-each loop run over the stream, which
            // try-with-resources then closes.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are made relative to the class root and use '/' separators, as jar
                // entries require.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        // The null parent limits the loader to the jar and bootstrap classes, so the provider
        // cannot come from the test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
            Provider fromJar = (Provider) loader.loadClass(Oracle.class.getName()).getDeclaredConstructor().newInstance();
            assertSame(loader, fromJar.getClass().getClassLoader());
            // The provider object is used directly, without registering it with Security.
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding", fromJar);
            SecretKey key = new SecretKeySpec(Arrays.copyOf(KEY24, 8), "DES");
            c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
            Cipher jdk = Cipher.getInstance("DES/CBC/PKCS5Padding", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
            assertArrayEquals(jdk.doFinal(DATA), c.doFinal(DATA));
        }
    }
}
