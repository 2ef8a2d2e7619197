package Pcsc;

import javax.smartcardio.CardException;

/**
 * Turns the PC/SC failures that the JDK reports into sentences for the error dialog.
 */
public class PcscProvider {
	private static final String[][] SCARD_ERRORS = {
		{ "SCARD_E_NO_SERVICE", "The Smart Card Resource Manager is not running." },
		{ "SCARD_E_NO_READERS_AVAILABLE", "No smart card reader is available." },
		{ "SCARD_E_NO_SMARTCARD", "No card is present in the reader." },
		{ "SCARD_W_REMOVED_CARD", "The card has been removed." },
		{ "SCARD_E_SHARING_VIOLATION", "The reader is in use by another application." },
		{ "SCARD_E_READER_UNAVAILABLE", "The reader is not available." },
		{ "SCARD_E_TIMEOUT", "The operation timed out." }
	};

	/**
	 * The JDK names the PC/SC code in the exception's message or in its cause's. Unknown codes
	 * give the exception's own message.
	 */
	public static String getScardErrorMessage(CardException ex) {
		// A null message is joined as the text "null", so the search still runs.
		String detail = ex.getMessage() + (ex.getCause() == null ? "" : " " + ex.getCause().getMessage());

		// When a detail names more than one code, the first match in the array wins.
		for (String[] error : SCARD_ERRORS) {
			if (detail.contains(error[0])) {
				return error[1];
			}
		}

		// This returns null when the exception has no message.
		return ex.getMessage();
	}
}
