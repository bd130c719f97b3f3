/*
 * Tests the package's rules at their edges. DesCore is checked directly against a known answer and
 * DerSequence through round trips and refusals. Ciphers, the DES key factory, key generators, the
 * DH parameter generator, ProviderCheck and SHA1PRNG are tested through the provider API. The
 * provider is registered once before any test, and most cipher cases share one fixed 8-byte DES
 * key built by bytes.
 */
package oracle.security.provider;

import static oracle.security.provider.ServicesTest.hex;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the services rest on, with their edges and refusals. */
class RulesTest {

    @BeforeAll
    static void register() {
        ServicesTest.register();
    }

    static byte[] bytes(String hex) {
        // The leading ff keeps leading zero digits and forces a sign byte: "0123" gives 00 ff 01
        // 23, and only the last two bytes, 01 23, are kept. The hex must have an even length.
        byte[] b = new BigInteger("ff" + hex, 16).toByteArray();
        return Arrays.copyOfRange(b, b.length - hex.length() / 2, b.length);
    }

    @Test
    void desKnownAnswerAndInverse() {
        byte[] key = bytes("133457799bbcdff1");
        byte[] block = bytes("0123456789abcdef");
        // Decryption uses the same cryptBlock with the subkeys stored in reverse and must give
        // back the plaintext.
        DesCore.cryptBlock(block, DesCore.expandKey(key, true));
        assertEquals("85e813540f0ab405", hex(block));
        DesCore.cryptBlock(block, DesCore.expandKey(key, false));
        assertEquals("0123456789abcdef", hex(block));
    }

    @Test
    void derRoundTripWithLongLengthsAndRefusals() throws IOException {
        byte[] octets = new byte[300];
        Arrays.fill(octets, (byte) 7);
        DerSequence out = new DerSequence((byte) 16);
        out.addElement((byte) 4, octets);
        // -129 encodes as the two bytes ff 7f.
        out.addElement((byte) 2, BigInteger.valueOf(-129).toByteArray());
        byte[] der = out.encode();
        // The octet element takes 1 + 3 + 300 bytes and the integer takes 1 + 1 + 2, so the
        // content is 308 = 0x134, written 82 01 34 after tag 30. The first element then starts 04
        // 82 01 2c, which is length 300.
        assertEquals("308201340482012c", hex(Arrays.copyOf(der, 8)));
        Vector back = new DerSequence((byte) 16).decode(der);
        assertArrayEquals(octets, ((ByteArrayOutputStream) back.elementAt(0)).toByteArray());
        assertEquals(BigInteger.valueOf(-129), back.elementAt(1));

        // A sequence expecting tag 4 wants a first byte of 0x24, not 0x30.
        assertThrows(IOException.class, () -> new DerSequence((byte) 4).decode(der));
        // With one byte gone, the outer length of 308 exceeds the 307 bytes left, so readLength
        // refuses it.
        assertThrows(IOException.class, () -> new DerSequence((byte) 16).decode(Arrays.copyOf(der, der.length - 1)));
        // The only element has tag 5, which decode does not support.
        assertThrows(IOException.class, () -> new DerSequence((byte) 16).decode(bytes("3003050100")));
    }

    static byte[] run(String transformation, int mode, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance(transformation, ServicesTest.oracle);
        c.init(mode, new SecretKeySpec(bytes("133457799bbcdff1"), "DES"));
        return c.doFinal(in);
    }

    @Test
    void paddingEdges() throws Exception {
        byte[] five = "12345".getBytes();
        int e = Cipher.ENCRYPT_MODE;
        int d = Cipher.DECRYPT_MODE;
        // PKCS5 always pads, a whole block for empty input, and refuses a damaged pad
        assertEquals(8, run("DES/ECB/PKCS5Padding", e, new byte[0]).length);
        byte[] ct = run("DES/ECB/PKCS5Padding", e, five);
        assertArrayEquals(five, run("DES/ECB/PKCS5Padding", d, ct));
        // Encrypts without padding so that decryption under PKCS5 meets a final block ending 03 03
        // 02, whose last byte claims two pad bytes of value 2.
        byte[] wrongPad = run("DES/ECB/NoPadding", e, bytes("3132333435030302"));
        assertThrows(BadPaddingException.class, () -> run("DES/ECB/PKCS5Padding", d, wrongPad));
        // with no padding named, init picks PKCS5, so an empty message comes back too
        SecretKeySpec key = new SecretKeySpec(bytes("133457799bbcdff1"), "DES");
        Cipher plain = Cipher.getInstance("DES", ServicesTest.oracle);
        plain.init(e, key);
        byte[] empty = plain.doFinal();
        // Decryption takes the parameters the encryptor reported, so both sides run with the same
        // ones.
        plain.init(d, key, plain.getParameters());
        assertEquals(0, plain.doFinal(empty).length);
        // zeroes pad a partial block only, and are stripped again
        assertEquals(8, run("DES/ECB/ZeroesPadding", e, "12345678".getBytes()).length);
        assertArrayEquals(five, run("DES/ECB/ZeroesPadding", d, run("DES/ECB/ZeroesPadding", e, five)));
        // Oracle padding ends with a trailer byte: the pad length plus one
        ct = run("DES/ECB/OraclePadding", e, five);
        // Five bytes pad to one block of 8 with three pad bytes, so the trailer is 3 + 1 = 4 and
        // the output is 9 bytes.
        assertEquals(9, ct.length);
        assertEquals(4, ct[8]);
        assertArrayEquals(five, run("DES/ECB/OraclePadding", d, ct));
        // Empty input gives no block, only the trailer 0 + 1.
        assertArrayEquals(new byte[] { 1 }, run("DES/ECB/OraclePadding", e, new byte[0]));
        // Ten bytes are neither whole blocks nor whole blocks plus one trailer byte.
        assertThrows(IllegalBlockSizeException.class, () -> run("DES/ECB/OraclePadding", d, new byte[10]));
        // the trailer follows what update already wrote, with or without a partial block left
        for (byte[] in : new byte[][] { "1234567812345".getBytes(), "1234567812345678".getBytes() }) {
            Cipher c = Cipher.getInstance("DES/ECB/OraclePadding", ServicesTest.oracle);
            c.init(e, key);
            // Twenty-five bytes leave room for three blocks and a trailer byte.
            byte[] out = new byte[25];
            int n = c.update(in, 0, in.length, out, 0);
            n += c.doFinal(out, n);
            assertArrayEquals(run("DES/ECB/OraclePadding", e, in), Arrays.copyOf(out, n));
            // decrypting, update keeps the last block back until the trailer comes to doFinal
            c.init(d, key);
            byte[] back = new byte[25];
            // All but the trailer byte go through update, and the trailer alone goes to doFinal.
            int m = c.update(out, 0, n - 1, back, 0);
            m += c.doFinal(out, n - 1, 1, back, m);
            assertArrayEquals(in, Arrays.copyOf(back, m));
        }
        // without padding, a block mode needs whole blocks
        assertThrows(IllegalBlockSizeException.class, () -> run("DES/ECB/NoPadding", e, five));
    }

    @Test
    void desKeyFactoryRefusals() throws Exception {
        SecretKeyFactory des = SecretKeyFactory.getInstance("DES", ServicesTest.oracle);
        byte[] raw = bytes("133457799bbcdff1");
        // Seven bytes are fewer than the 8 that DESSecretKeyFactory needs.
        assertThrows(InvalidKeySpecException.class, () -> des.generateSecret(new SecretKeySpec(raw, 0, 7, "DES")));
        // A PBEKeySpec is neither of the two spec types the factory takes.
        assertThrows(InvalidKeySpecException.class, () -> des.generateSecret(new PBEKeySpec(new char[8])));
        assertThrows(InvalidKeyException.class, () -> des.translateKey(new SecretKeySpec(raw, 0, 7, "DES")));
        assertThrows(InvalidKeyException.class, () -> des.translateKey(new SecretKeySpec(new byte[8], "DES")));
        // X.509 is not RAW, so translateKey refuses the key before reading its bytes.
        assertThrows(InvalidKeyException.class, () -> des.translateKey(new SecretKey() {
            public String getAlgorithm() {
                return "DES";
            }

            public String getFormat() {
                return "X.509";
            }

            public byte[] getEncoded() {
                return raw;
            }
        }));
        SecretKey key = des.generateSecret(new SecretKeySpec(raw, "DES"));
        // PBEKeySpec's name ends in neither DESKeySpec nor SecretKeySpec, and the factory's catch
        // reports that as a bad key spec.
        assertThrows(InvalidKeySpecException.class, () -> des.getKeySpec(key, PBEKeySpec.class));
    }

    @Test
    void oneCipherObjectEncryptsThenDecrypts() throws Exception {
        for (String name : new String[] { "DES/CBC/PKCS5Padding", "DESede/ECB/NoPadding" }) {
            byte[] data = new byte[24];
            Cipher c = Cipher.getInstance(name, ServicesTest.oracle);
            SecretKeySpec key = new SecretKeySpec(ServicesTest.KEY24, name.substring(0, name.indexOf('/')));
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] ct = c.doFinal(data);
            // The same object is re-initialised for decryption with the parameters the encryption
            // reported.
            c.init(Cipher.DECRYPT_MODE, key, c.getParameters());
            assertArrayEquals(data, c.doFinal(ct), name);
            // within one operation, feeding an update's output back in is still refused
            c.init(Cipher.ENCRYPT_MODE, key, c.getParameters());
            byte[] first = c.update(data);
            assertThrows(IllegalStateException.class, () -> c.update(first), name);
            assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(first), name);
        }
    }

    @Test
    void desedeKeyGeneratorSizes() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("DESede", ServicesTest.oracle);
        assertEquals(24, generator.generateKey().getEncoded().length);
        generator.init(112);
        // 112 bits are two 56-bit keys, each stored as 8 bytes with parity, so 16 bytes; 168 bits
        // likewise give 24.
        assertEquals(16, generator.generateKey().getEncoded().length);
        generator.init(168);
        generator.init(168);
        assertEquals(24, generator.generateKey().getEncoded().length);
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
    }

    @Test
    void desKeyGeneratorKeeps40Bits() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("DES", ServicesTest.oracle);
        generator.init(40);
        byte[] key = generator.generateKey().getEncoded();
        assertTrue(DESKeySpec.isParityAdjusted(key, 0));
        // reduceKeyStrength masks byte 5 with F8 and then sets parity again, so bits 1 and 2 stay
        // clear.
        assertEquals(0, key[5] & 6);
        // Bytes 6 and 7 are zeroed there, and only the parity bit, bit 0, comes back.
        assertEquals(1, key[6]);
        assertEquals(1, key[7]);
        assertThrows(InvalidParameterException.class, () -> generator.init(64));
    }

    @Test
    void keyGeneratorsTakeAnySizeFromTheirMinimumAfterALargerOne() throws Exception {
        String[] names = { "HmacMD5", "HmacSHA1", "PBE" };
        int[] minimum = { 128, 160, 64 };
        for (int i = 0; i < names.length; i++) {
            KeyGenerator generator = KeyGenerator.getInstance(names[i], ServicesTest.oracle);
            generator.init(256);
            generator.init(200);
            // 200 bits give 200 / 8 = 25 bytes, even though the previous init asked for 256.
            assertEquals(25, generator.generateKey().getEncoded().length, names[i]);
            generator.init(minimum[i]);
            assertEquals(minimum[i] / 8, generator.generateKey().getEncoded().length, names[i]);
            int below = minimum[i] - 8;
            assertThrows(InvalidParameterException.class, () -> generator.init(below), names[i]);
        }
    }

    @Test
    void dhPrimeSizesRoundUpTo1536AndNoFurther() throws Exception {
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DH", ServicesTest.oracle);
        generator.init(1100);
        assertEquals(1536, generator.generateParameters().getParameterSpec(DHParameterSpec.class).getP().bitLength());
        generator.init(1537);
        assertThrows(InternalError.class, generator::generateParameters);
    }

    /**
     * Compiled with the tests, so its code source differs from the provider's.
     */
    static class Foreign extends DES {
    }

    @Test
    void providerCheckRefusesAClassFromElsewhere() {
        assertThrows(SecurityException.class, Foreign::new);
        // A test class is refused for the same reason, while DES, from the provider's own
        // location, passes.
        assertThrows(SecurityException.class, () -> ProviderCheck.checkClass(RulesTest.class));
        ProviderCheck.checkClass(DES.class);
    }

    @Test
    void sha1prngSeedMakesItRepeatable() throws Exception {
        byte[][] out = new byte[4][30];
        for (int i = 0; i < out.length; i++) {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", Security.getProvider("Oracle"));
            if (i < 3) {
                // Passes 0 and 1 seed with 1, pass 2 seeds with 2, and pass 3 is left to seed
                // itself.
                random.setSeed(i < 2 ? 1 : 2);
            }
            random.nextBytes(out[i]);
        }
        // A seed given before any output becomes the whole state, so equal seeds give equal bytes.
        assertArrayEquals(out[0], out[1]);
        assertFalse(Arrays.equals(out[0], out[2]));
        assertFalse(Arrays.equals(out[0], out[3]));
        assertNotEquals(new BigInteger(out[3]), BigInteger.ZERO);
    }
}
