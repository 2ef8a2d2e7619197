/*
 * Checks CardSelector's name lookup on Part 3 ATRs and PcscProvider's mapping of PC/SC codes to
 * sentences, with no reader involved.
 */
package Pcsc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.smartcardio.CardException;

import org.junit.jupiter.api.Test;

class PcscTest {
	@Test
	void cardSelectorNamesOnlyPart3AtrsWithTheRid() {
		CardSelector selector = new CardSelector(new PcscReader());
		assertEquals("Unknown", selector.getCardNameOnRid(new byte[] { 0x3B, 0x00 }));
		// Bytes 7 to 11 hold the RID, and bytes 13 and 14 hold the name 00 13.
		byte[] atr = { 0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00, 0x03,
				0x06, 0x0B, 0x00, 0x13, 0x00, 0x00, 0x00, 0x00, 0x00 };
		assertEquals("LRI512", selector.getCardNameOnRid(atr));
		// Byte 11 is the RID's last byte, so the RID no longer matches and no name is looked up.
		atr[11] = 0x07;
		assertEquals("Unknown", selector.getCardNameOnRid(atr));
	}

	@Test
	void scardErrorMessageNamesTheCodeInTheCauseOrKeepsTheMessage() {
		assertEquals("No card is present in the reader.", PcscProvider.getScardErrorMessage(
				new CardException("connect() failed", new Exception("SCARD_E_NO_SMARTCARD"))));
		assertEquals("list() failed", PcscProvider.getScardErrorMessage(new CardException("list() failed")));
	}
}
