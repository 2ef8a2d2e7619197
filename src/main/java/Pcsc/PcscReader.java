package Pcsc;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * A PC/SC reader reached through javax.smartcardio's default TerminalFactory. It keeps the
 * connected card, its basic channel and its ATR, and raises an event for every APDU it sends and
 * receives.
 */
public class PcscReader {
	private List<CardTerminal> terminals;
	private Card card;
	private CardChannel channel;
	private byte[] atr;
	private ReaderEvent eventHandler;

	/**
	 * Returns the names of the terminals the PC/SC service lists, in its order.
	 */
	public String[] listTerminals() throws CardException {
		terminals = TerminalFactory.getDefault().terminals().list();
		String[] names = new String[terminals.size()];

		for (int i = 0; i < names.length; i++) {
			names[i] = terminals.get(i).getName();
		}

		return names;
	}

	/**
	 * Connects to the card in the terminal at index of the last listed terminals. "*" connects
	 * with any protocol.
	 */
	public void connect(int index, String protocol) throws CardException {
		// listTerminals must have run first. index refers to the list it returned.
		card = terminals.get(index).connect(protocol);
		channel = card.getBasicChannel();
		// The ATR is kept after disconnect, so getAtr still returns the last card's ATR.
		atr = card.getATR().getBytes();
	}

	public byte[] getAtr() {
		return atr;
	}

	public boolean isConnectionActive() {
		return card != null;
	}

	public void disconnect() throws CardException {
		// Only call this while connected, since card is null otherwise. Passing false leaves the
		// card unreset.
		card.disconnect(false);
		card = null;
		channel = null;
	}

	public void setEventHandler(ReaderEvent eventHandler) {
		this.eventHandler = eventHandler;
	}

	public ReaderEvent getEventHandler() {
		return eventHandler;
	}

	/**
	 * Sends one APDU on the basic channel and returns the whole reply, data then SW1 and SW2.
	 */
	public byte[] transmit(byte[] command) throws CardException {
		// An event handler must be set before the first transmit. The send event fires before the
		// card is reached, so a failing transmit logs the command but no reply.
		eventHandler.sendCommandData(new ReaderEvent.TransmitApduEventArg(command));
		byte[] response = channel.transmit(new CommandAPDU(command)).getBytes();
		eventHandler.receiveCommandData(new ReaderEvent.TransmitApduEventArg(response));
		return response;
	}
}
