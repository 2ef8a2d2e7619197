/*
 * Stand-in for an ISO 15693 tag in a PC/SC contactless reader, not the real device. It keeps its
 * blocks and lock bits in memory for the life of the JVM and computes every answer from them, for
 * the reader's Get Data APDU and the ISO 15693-3 requests inside its pass-through APDU.
 */
package simulated;

import java.util.Arrays;

class SimulatedTag {
	static final byte[] UNSUPPORTED = { 0x6A, (byte) 0x81 };
	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final byte[] FAILED = { 0x63, 0x00 };
	private static final byte[] GET_DATA = { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 };
	private static final byte[] PASS_THROUGH = { (byte) 0xFF, 0x00, 0x00, 0x00 };
	/** PC/SC Part 3 ATR: RID A0 00 00 03 06, standard 0B (ISO 15693 part 3), name 00 14. */
	static final byte[] ATR = { 0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C,
			(byte) 0xA0, 0x00, 0x00, 0x03, 0x06, 0x0B, 0x00, 0x14, 0x00, 0x00, 0x00, 0x00, 0x00 };
	static {
		for (int i = 1; i < 19; i++) {
			ATR[19] ^= ATR[i];
		}
	}

	// Least significant byte first, as the tag sends it.
	private byte[] uid = { 0x1D, 0x4C, 0x6A, 0x12, 0x00, 0x01, 0x04, (byte) 0xE0 };
	private byte dsfid = 0x00, afi = 0x00, icReference = 0x01;
	private final int blocks, blockSize;
	private byte[] memory;
	private boolean[] locked;

	SimulatedTag(int blocks, int blockSize) {
		this.blocks = blocks;
		this.blockSize = blockSize;
		memory = new byte[blocks * blockSize];
		locked = new boolean[blocks];
	}

	byte[] answer(byte[] apdu) {
		if (Arrays.equals(apdu, GET_DATA)) {
			return concat(new byte[] { dsfid }, uid, OK);
		}

		if (apdu.length < 7 || !Arrays.equals(apdu, 0, 4, PASS_THROUGH, 0, 4)
				|| (apdu[4] & 0xFF) != apdu.length - 5 || apdu[5] != 0x02) {
			return UNSUPPORTED;
		}

		return request(apdu[6], Arrays.copyOfRange(apdu, 7, apdu.length));
	}

	/**
	 * Answers one request frame as the reader passes it on: the tag's reply less its flags byte,
	 * then 90 00, or 63 00 where the tag reports an error.
	 */
	private byte[] request(int code, byte[] parameters) {
		if (code == 0x2B) {
			return concat(new byte[] { 0x0F }, uid, new byte[] { dsfid, afi, (byte) (blocks - 1), (byte) (blockSize - 1), icReference }, OK);
		}

		boolean multiple = code == 0x23 || code == 0x24 || code == 0x2C;
		int header = multiple ? 2 : 1;

		if (parameters.length < header) {
			return FAILED;
		}

		int first = parameters[0] & 0xFF;
		int count = multiple ? (parameters[1] & 0xFF) + 1 : 1;
		byte[] data = Arrays.copyOfRange(parameters, header, parameters.length);

		if (first + count > blocks) {
			return FAILED;
		}

		switch (code) {
		case 0x20:
		case 0x23:
			return concat(Arrays.copyOfRange(memory, first * blockSize, (first + count) * blockSize), OK);
		case 0x21:
		case 0x24:
			for (int i = first; i < first + count; i++) {
				if (locked[i]) {
					return FAILED;
				}
			}

			if (data.length != count * blockSize) {
				return FAILED;
			}

			System.arraycopy(data, 0, memory, first * blockSize, data.length);
			return OK;
		case 0x22:
			locked[first] = true;
			return OK;
		case 0x2C:
			byte[] status = new byte[count];

			for (int i = 0; i < count; i++) {
				status[i] = (byte) (locked[first + i] ? 1 : 0);
			}

			return concat(status, OK);
		default:
			return FAILED;
		}
	}

	private static byte[] concat(byte[]... parts) {
		byte[] result = new byte[0];

		for (byte[] part : parts) {
			int length = result.length;
			result = Arrays.copyOf(result, length + part.length);
			System.arraycopy(part, 0, result, length, part.length);
		}

		return result;
	}
}
