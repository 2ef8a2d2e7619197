package Pcsc;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Hands every APDU that PcscReader sends or receives to the registered listeners.
 */
public class ReaderEvent {
	/**
	 * Implemented by whoever logs or decodes the APDUs.
	 */
	public interface TransmitApduHandler {
		void onSendCommand(TransmitApduEventArg args);

		void onReceiveCommand(TransmitApduEventArg args);
	}

	/**
	 * One APDU's bytes, a command or a whole reply with its status bytes.
	 */
	public static class TransmitApduEventArg {
		private byte[] data;

		/**
		 * The array is stored, not copied, so later changes to it show in getAsString.
		 */
		public TransmitApduEventArg(byte[] data) {
			this.data = data;
		}

		/**
		 * Upper-case hex, with one space between bytes when spaced is true: "FF CA 00 00 00".
		 */
		public String getAsString(boolean spaced) {
			return HexFormat.ofDelimiter(spaced ? " " : "").withUpperCase().formatHex(data);
		}
	}

	/**
	 * Listeners are called in the order they were added. A listener added twice is called twice.
	 */
	private List<TransmitApduHandler> listeners = new ArrayList<TransmitApduHandler>();

	public void addEventListener(TransmitApduHandler listener) {
		listeners.add(listener);
	}

	/**
	 * Package-private, so only classes in Pcsc raise events.
	 */
	void sendCommandData(TransmitApduEventArg args) {
		for (TransmitApduHandler listener : listeners) {
			listener.onSendCommand(args);
		}
	}

	void receiveCommandData(TransmitApduEventArg args) {
		for (TransmitApduHandler listener : listeners) {
			listener.onReceiveCommand(args);
		}
	}
}
