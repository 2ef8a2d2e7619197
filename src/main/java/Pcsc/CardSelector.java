package Pcsc;

import java.util.Arrays;

/**
 * Names a contactless storage card from its ATR in the PC/SC Part 3 form: 3B 8F 80 01 80 4F 0C,
 * the RID A0 00 00 03 06 (bytes 7 to 11), the standard byte (byte 12), the card name (bytes 13
 * and 14), 00 00 00 00 and TCK.
 */
public class CardSelector {
	private static final byte[] RID = { (byte) 0xA0, 0x00, 0x00, 0x03, 0x06 };

	public CardSelector(PcscReader reader) {
	}

	/**
	 * Returns the registered name of the card, or "Unknown" for any other ATR, a short one
	 * included.
	 */
	public String getCardNameOnRid(byte[] atr) {
		// The length check keeps atr[14] in range. The range 7 to 12 is end-exclusive, so it
		// compares bytes 7 to 11 with the whole RID.
		if (atr.length < 15 || !Arrays.equals(atr, 7, 12, RID, 0, 5)) {
			return "Unknown";
		}

		// Bytes 13 and 14 form one big-endian number, so 00 14 gives 0x0014.
		switch (((atr[13] & 0xFF) << 8) | (atr[14] & 0xFF)) {
		case 0x0012:
			return "Tag-it HF-I";
		case 0x0013:
			return "LRI512";
		case 0x0014:
			return "I-CODE SLI";
		case 0x0015:
			return "TempSens";
		case 0x0021:
			return "LRI64";
		case 0x0024:
			return "LRI12";
		case 0x0025:
			return "LRI128";
		default:
			return "Unknown";
		}
	}
}
