package AcsCommon;

import java.util.HexFormat;

/**
 * Conversions shared by the tool's windows.
 */
public class Helper {
	/**
	 * Converts two hex digits per byte, upper or lower case. "0A1F" gives {0x0A, 0x1F}. A non-hex
	 * character throws an exception whose message names it.
	 */
	public static byte[] getBytes(String hex) {
		// An odd number of digits also throws, since every byte needs two.
		return HexFormat.of().parseHex(hex);
	}
}
