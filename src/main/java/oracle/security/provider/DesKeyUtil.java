package oracle.security.provider;

final class DesKeyUtil {

    private DesKeyUtil() {
    }

    /**
     * Keeps 40 of the 56 key bits of key[0..7]: bytes 0 to 4 whole and the top five key bits of
     * byte 5. Bit 0 of each byte is parity, set again at the end.
     */
    static void reduceKeyStrength(byte[] key) {
        key[5] &= (byte) 0xF8;
        key[6] = 0;
        key[7] = 0;
        DESKeyGen.parityKey(key);
    }
}
