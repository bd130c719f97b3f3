/*
 * Keeps an RC4-style 256-entry permutation and two 8-bit indices. keySchedule resets the
 * permutation and scrambles it with a key. crypt XORs the input with the keystream it draws and
 * saves the indices, so each later call carries on the same stream. Encrypt and decrypt both run
 * crypt, so they share and advance one stream. keySchedule must run first, because the constructor
 * leaves every entry zero.
 */
package oracle.security.provider;

final class ArcFourCipher {

    private short[] state;
    private short keyIndex;
    private short counter;
    private final static char STATE_SIZE = 256;

    void keySchedule(byte[] key, int keyLengthIn) {

        short index;
        short tempByte;

        for (index = 0; index < STATE_SIZE; index++) {
            state[index] = index;
        }

        keyIndex = 0;
        counter = 0;
        index = 0;

        for (int i = 0, keyIndex = 0; i < STATE_SIZE; i++, keyIndex++) {
            tempByte = state[i];
            if (keyIndex == keyLengthIn) {
                keyIndex = 0;
            }
            // Key bytes are signed, but the 0xFF mask reduces the sum modulo 256, so index stays
            // in 0..255. The key bytes repeat every keyLengthIn entries.
            index = (short) ((index + tempByte + key[keyIndex]) & 0xFF);
            state[i] = state[index];
            state[index] = tempByte;
        }
    }

    ArcFourCipher() {
        keyIndex = 0;
        counter = 0;
        state = new short[STATE_SIZE];
    }

    protected byte[] crypt(byte[] in, int len) {

        short temp;
        byte[] out = new byte[len];
        // Works on local copies of the two indices and writes them back after the loop. With len 0
        // it returns an empty array and leaves the stream where it was.
        short localCounter = counter;
        short localKeyindex = keyIndex;

        for (int i = 0; i < len; i++) {
            localCounter = (short) ((localCounter + 1) & 0xFF);
            temp = state[localCounter];
            localKeyindex = (short) ((localKeyindex + temp) & 0xFF);
            short temp2 = state[localKeyindex];
            state[localCounter] = (short) (temp2 & 0xFF);
            state[localKeyindex] = (short) (temp & 0xFF);
            temp = (short) ((temp + temp2) & 0xFF);
            out[i] = (byte) ((in[i] ^ state[temp]) & 0xFF);
        }
        
        this.counter = localCounter;
        this.keyIndex = localKeyindex;

        return out;

    }

    byte[] encrypt(byte[] in) {
        byte[] out;
        out = crypt(in, in.length);
        return out;

    }

    byte[] decrypt(byte[] in) {
        return crypt(in, in.length);
    }
}
