/*
 * Stand-in for a PC/SC contactless reader, not the real device: a java.security.Provider whose
 * TerminalFactory "Simulated" lists three terminals: a contact slot holding a card with ATR 3B 00,
 * a contactless slot holding a SimulatedTag of 28 blocks of 4 bytes and one holding a tag of 256
 * blocks of 8 bytes. Selected with the JVM options
 * -Djava.security.properties=stubs/simulated-reader.security
 * -Djavax.smartcardio.TerminalFactory.DefaultType=Simulated
 */
package simulated;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class SimulatedReader extends Provider {
	private static final long serialVersionUID = 1L;
	private static final List<CardTerminal> TERMINALS = List.of(
			new Terminal("Simulated Reader ICC 0", new SimulatedCard(new byte[] { 0x3B, 0x00 }, null)),
			new Terminal("Simulated Reader PICC 0", new SimulatedCard(SimulatedTag.ATR, new SimulatedTag(28, 4))),
			new Terminal("Simulated Reader PICC 1", new SimulatedCard(SimulatedTag.ATR, new SimulatedTag(256, 8))));

	public SimulatedReader() {
		super("Simulated", "1.0", "Stand-in PC/SC reader with an ISO 15693 tag");
		put("TerminalFactory.Simulated", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					// Ignores state and returns all three terminals, where javax.smartcardio
					// filters the list by the given state.
					return TERMINALS;
				}

				@Override
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	static class Terminal extends CardTerminal {
		private String name;
		private Card card;

		Terminal(String name, Card card) {
			this.name = name;
			this.card = card;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Card connect(String protocol) {
			return card;
		}

		@Override
		public boolean isCardPresent() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean waitForCardPresent(long timeout) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A card that stays in its slot. Without a tag it answers 6A 81 to every APDU.
	 */
	static class SimulatedCard extends Card {
		private ATR atr;
		private SimulatedTag tag;
		private CardChannel channel = new CardChannel() {
			@Override
			public ResponseAPDU transmit(CommandAPDU command) {
				return new ResponseAPDU(tag == null ? SimulatedTag.UNSUPPORTED : tag.answer(command.getBytes()));
			}

			@Override
			public Card getCard() {
				return SimulatedCard.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
				throw new UnsupportedOperationException();
			}
		};

		SimulatedCard(byte[] atr, SimulatedTag tag) {
			this.atr = new ATR(atr);
			this.tag = tag;
		}

		@Override
		public ATR getATR() {
			return atr;
		}

		@Override
		public CardChannel getBasicChannel() {
			return channel;
		}

		/**
		 * Does nothing, so the channel keeps answering. In javax.smartcardio a channel throws
		 * IllegalStateException once its card is disconnected.
		 */
		@Override
		public void disconnect(boolean reset) {
		}

		@Override
		public String getProtocol() {
			throw new UnsupportedOperationException();
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void beginExclusive() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void endExclusive() {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}
	}
}
