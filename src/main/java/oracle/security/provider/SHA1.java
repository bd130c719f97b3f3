/*
 * Computes SHA-1 digests incrementally. Input bytes are packed big-endian into the first 16 words
 * of schedule, with byteCount tracking the position. Each full 64-byte block triggers
 * processBlock, which expands the schedule to 80 words, runs four 20-step rounds and adds the
 * result into state. engineDigest pads the input, appends the bit length, writes the five state
 * words out big-endian and resets the instance.
 */
package oracle.security.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

public class SHA1 extends MessageDigestSpi {
	protected static final int SHA_LENGTH = 20;
	/**
	 * byteCount & blockMask is the byte offset inside the current 64-byte block.
	 */
	private final int blockMask = 0x3F;
	private int[] schedule;
	private long byteCount;
	private int[]  state = new int[5];
	private final int  constant1;
	private final int  constant2;
	private final int  constant3;
	private final int  constant4;

	protected byte[] engineDigest() {
		byte[] digest = new byte[SHA_LENGTH];
		try {
			engineDigest(digest, 0, digest.length);
		} catch (DigestException e) {
			e.printStackTrace();
		}
		return digest;
	}

	protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
		int state_pointer = 0;
		int out_pointer   = 0;
		// The bit length is captured before padding, which advances byteCount; for example, 3
		// bytes give 24.
		long bits = byteCount << 3;

		if ( len < SHA_LENGTH )
			throw new DigestException("Invalid input length");

		if ( (buf.length - offset) < SHA_LENGTH )
			throw new DigestException("output buffer is too small");

		// Padding is 0x80 then zeros up to offset 56, leaving 8 bytes for the length; a message
		// ending at offset 60 pads into a new block, and the filled block is processed on the way.
		engineUpdate((byte)0x80);
		while ( ((int)byteCount & blockMask) != 56 )
			engineUpdate((byte)0);

		// The length goes straight into words 14 and 15 rather than through engineUpdate.
		schedule[14] = (int)(bits >>> 32);
		schedule[15] = (int)(bits);
		byteCount += 8;

		processBlock();

		out_pointer = 0;
		// Each state word is emitted most significant byte first.
		while ( state_pointer < state.length ) {
			buf[offset + out_pointer + 0] = (byte)(state[state_pointer] >>> 24);
			buf[offset + out_pointer + 1] = (byte)(state[state_pointer] >>> 16);
			buf[offset + out_pointer + 2] = (byte)(state[state_pointer] >>> 8 );
			buf[offset + out_pointer + 3] = (byte)(state[state_pointer]       );

			state_pointer++;
			out_pointer += 4;
		}
		// Resetting lets the same instance start a new digest.
		engineReset();
		return SHA_LENGTH;
	}

	protected void engineUpdate(byte[] buf, int offset, int len) {
		while ( len > 0 ) {
			// The fast path stores whole words only when byteCount is word-aligned; from byteCount
			// 2 with len 10, two single bytes come first, then two words.
			if ( ((int)byteCount & 3) == 0 && len >= 4 ) {
				int integerPointer = ((int)byteCount & blockMask) >> 2;
				schedule[integerPointer] =
						((buf[offset + 0] & 0xFF) << 24) |
				((buf[offset + 1] & 0xFF) << 16) |
				((buf[offset + 2] & 0xFF) <<  8) |
				(buf[offset + 3] & 0xFF);
				byteCount += 4;
				// Unlike the single-byte path, this checks after incrementing, so both trigger
				// once the 64th byte is stored.
				if ( ((int)byteCount & blockMask) == 0 )
					processBlock();
				offset += 4;
				len    -= 4;
			} else {
				engineUpdate(buf[offset++]);
				len--;
			}
		}
	}

	protected void engineReset() {
		state[0] = 0x67452301;
		state[1] = 0xEFCDAB89;
		state[2] = 0x98BADCFE;
		state[3] = 0x10325476;
		state[4] = 0xC3D2E1F0;

		for (int i = 0; i < 80; i++)
			schedule[i] = 0;

		byteCount = 0;
	}

	/**
	 * Steps 20–39 use the parity function b^c^d.
	 */
	private void round2(int[] state, int[] schedule, int a, int b, int c, int d, int e, int t) {
		int f = (b ^ c ^ d) + constant2;
		rotateState(state, f + e + ((a << 5) | (a >>> 27)) + schedule[t]);
	}

	/**
	 * Steps 40–59 use the majority of b, c and d.
	 */
	private void round3(int[] state, int[] schedule, int a, int b, int c, int d, int e, int t) {
		int bc = b & c;
		int bd = b & d;
		int cd = c & d;
		int f = (bc | bd | cd) + constant3;
		rotateState(state, f + e + ((a << 5) | (a >>> 27)) + schedule[t]);
	}

	private void round4(int[] state, int[] schedule, int a, int b, int c, int d, int e, int t) {
		int f = (b ^ c ^ d) + constant4;
		rotateState(state, f + e + ((a << 5) | (a >>> 27)) + schedule[t]);
	}

	protected int engineGetDigestLength() {
		return SHA_LENGTH;
	}

	public SHA1() {
		schedule   = new int[80];
		constant1  = 0x5A827999;
		constant2  = 0x6ED9EBA1;
		constant3  = 0x8F1BBCDC;
		constant4  = 0xCA62C1D6;
		engineReset();
	}

	protected void engineUpdate(byte b) {
		// For byteCount 5 this selects word 1 and shift (~5 & 3) << 3 = 16, the second byte from
		// the top.
		int integerPointer = ((int)byteCount & blockMask) >>> 2;
		int shiftOffset = (~(int)byteCount & 0x3) << 3;

		// The target byte is cleared before being set, so stale bits from an earlier block never
		// mix in.
		schedule[integerPointer] = (schedule[integerPointer] & ~(0xFF << shiftOffset)) | ((b & 0xFF) << shiftOffset);
		if ( ((int)byteCount & blockMask) == blockMask )
			processBlock();

		byteCount++;
	}

	/**
	 * Shifts the five working registers down one place, rotating the old second register left by
	 * 30 as it moves.
	 */
	private void rotateState(int[] state, int i) {
		state[4] = state[3];
		state[3] = state[2];
		state[2] = (state[1] << 30) | (state[1] >>> 2);
		state[1] = state[0];
		state[0] = i;
	}

	/**
	 * The state is saved before the rounds and added back afterwards.
	 */
	private void processBlock() {
		expandSchedule(schedule);

		int old0 = state[0];
		int old1 = state[1];
		int old2 = state[2];
		int old3 = state[3];
		int old4 = state[4];

		int t = 0;
		while ( t < 20 ) {
			// The current values are passed in because rotateState changes the array after each
			// step.
			round1(state, schedule, state[0], state[1], state[2], state[3], state[4], t);
			t++;
		}
		while ( t < 40 ) {
			round2(state, schedule, state[0], state[1], state[2], state[3], state[4], t);
			t++;
		}
		while ( t < 60 ) {
			round3(state, schedule, state[0], state[1], state[2], state[3], state[4], t);
			t++;
		}
		while ( t < 80 ) {
			round4(state, schedule, state[0], state[1], state[2], state[3], state[4], t);
			t++;
		}

		state[0] += old0;
		state[1] += old1;
		state[2] += old2;
		state[3] += old3;
		state[4] += old4;
	}

	private void round1(int[] state, int[] schedule, int a, int b, int c, int d, int e, int t) {
		int f = ((b & c) | (~b & d)) + constant1;
		rotateState(state, f + e + ((a << 5) | (a >>> 27)) + schedule[t]);
	}

	/**
	 * Each word from 16 to 79 is the XOR of four earlier words, rotated left by one bit.
	 */
	private void expandSchedule(int[] schedule) {
		for ( int t = 16; t < 80; t++ ) {
			int x = schedule[t -  3] ^ schedule[t -  8] ^ schedule[t - 14] ^ schedule[t - 16];
			schedule[t] = ((x << 1) | (x >>> 31));
		}
	}
}
