import Pcsc.PcscReader;

import javax.smartcardio.CardException;

/**
 * ISO 15693 commands sent through a PC/SC reader. Get Data is the reader's own APDU; every other
 * command is an ISO 15693-3 request frame inside the reader's pass-through APDU FF 00 00 00 Lc.
 * Each call sends one APDU and returns the reply, data then SW1 and SW2.
 */
public class ISO15693 {
	// Request flags: high data rate, no addressing.
	private static final byte REQUEST_FLAGS = 0x02;
	private PcscReader reader;

	public ISO15693(PcscReader reader) {
		this.reader = reader;
	}

	/**
	 * The reader answers the tag's DSFID and 8-byte UID.
	 */
	public byte[] getData() throws CardException {
		return reader.transmit(new byte[] { (byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00 });
	}

	public byte[] getSystemInformation() throws CardException {
		return sendRequest(new byte[0], 0x2B);
	}

	public byte[] readSingleBlock(byte blockNo) throws CardException {
		return sendRequest(new byte[0], 0x20, blockNo);
	}

	public byte[] writeSingleBlock(byte blockNo, byte[] data) throws CardException {
		return sendRequest(data, 0x21, blockNo);
	}

	public byte[] lockBlock(byte blockNo) throws CardException {
		return sendRequest(new byte[0], 0x22, blockNo);
	}

	/**
	 * The frame carries the count minus one, as ISO 15693-3 numbers it.
	 */
	public byte[] readMultipleBlocks(byte firstBlock, byte numBlocks) throws CardException {
		// numBlocks - 1 is computed as an int. A count of 0 gives -1, which is sent as FF, and the
		// tag reads that as 256 blocks.
		return sendRequest(new byte[0], 0x23, firstBlock, numBlocks - 1);
	}

	public byte[] writeMultipleBlocks(byte firstBlock, byte numBlocks, byte[] data) throws CardException {
		return sendRequest(data, 0x24, firstBlock, numBlocks - 1);
	}

	public byte[] getMultipleBlocksSecurityStatus(byte firstBlock, byte numBlocks) throws CardException {
		return sendRequest(new byte[0], 0x2C, firstBlock, numBlocks - 1);
	}

	/**
	 * Wraps flags, command code, parameters and data in the pass-through APDU and sends it.
	 */
	private byte[] sendRequest(byte[] data, int... request) throws CardException {
		// The first 6 bytes are CLA, INS, P1, P2, Lc and the flags byte. Reading 5 blocks from
		// block 9 gives FF 00 00 00 04 02 23 09 04.
		byte[] apdu = new byte[6 + request.length + data.length];
		// INS, P1 and P2 stay 00 from the new array, as the pass-through APDU needs.
		apdu[0] = (byte) 0xFF;
		// Lc counts every byte after the 5-byte header. The cast keeps only the low 8 bits, so Lc
		// is right only up to 255 bytes of frame.
		apdu[4] = (byte) (apdu.length - 5);
		apdu[5] = REQUEST_FLAGS;

		for (int i = 0; i < request.length; i++) {
			// Each value is cast to a byte, so -1 is sent as FF.
			apdu[6 + i] = (byte) request[i];
		}

		System.arraycopy(data, 0, apdu, 6 + request.length, data.length);
		return reader.transmit(apdu);
	}
}
