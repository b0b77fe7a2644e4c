/*
 * Stand-in for a PC/SC reader driver (javax.smartcardio TerminalFactorySpi of StubCardProvider): reader
 * slots "Simulated Card Reader <n>" that pass APDUs to the card held by CardServer on 127.0.0.1. A slot
 * shows a card while the card server runs.
 */
package stubs.card;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class StubTerminalFactory extends TerminalFactorySpi {
	private final CardTerminals terminals = new Terminals();

	public StubTerminalFactory(Object params) {
	}

	@Override
	protected CardTerminals engineTerminals() {
		return terminals;
	}

	/** One request to the card server; throws CardException when no card server runs. */
	static byte[] request(char op, byte[] data) throws CardException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(),
				Integer.getInteger("stubs.card.port", CardServer.DEFAULT_PORT))) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.write(op);
			out.writeShort(data.length);
			out.write(data);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] answer = new byte[in.readUnsignedShort()];
			in.readFully(answer);
			return answer;
		} catch (IOException e) {
			throw new CardException("No card in reader: " + e.getMessage(), e);
		}
	}

	private static final class Terminals extends CardTerminals {
		private final List<CardTerminal> all = new ArrayList<CardTerminal>();

		Terminals() {
			for (int i = 0; i < Integer.getInteger("stubs.card.readers", 2); i++)
				all.add(new Terminal("Simulated Card Reader " + i));
		}

		@Override
		public List<CardTerminal> list(State state) throws CardException {
			// Ignores the State argument and always lists every reader slot, while the JDK's PC/SC
			// terminals return for CARD_PRESENT or CARD_ABSENT only the readers in that state.
			return Collections.unmodifiableList(all);
		}

		@Override
		public boolean waitForChange(long timeout) throws CardException {
			// Throws at once, where the JDK's PC/SC terminals block until a reader or card changes
			// or the timeout passes.
			throw new CardException("Waiting is not supported");
		}
	}

	private static final class Terminal extends CardTerminal {
		private final String name;

		Terminal(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Card connect(String protocol) throws CardException {
			if (!protocol.equals("*") && !protocol.equalsIgnoreCase("T=1"))
				throw new CardException("Protocol not supported: " + protocol);
			return new SimCard(new ATR(request('R', new byte[0])));
		}

		@Override
		public boolean isCardPresent() {
			try {
				request('P', new byte[0]);
				return true;
			} catch (CardException e) {
				return false;
			}
		}

		@Override
		public boolean waitForCardPresent(long timeout) throws CardException {
			throw new CardException("Waiting is not supported");
		}

		@Override
		public boolean waitForCardAbsent(long timeout) throws CardException {
			throw new CardException("Waiting is not supported");
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static final class SimCard extends Card {
		private final ATR atr;
		private final CardChannel basic = new Channel(this);
		private boolean connected = true;

		SimCard(ATR atr) {
			this.atr = atr;
		}

		@Override
		public ATR getATR() {
			return atr;
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			check();
			return basic;
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			// Always fails here, where a JDK PC/SC card opens a logical channel with MANAGE
			// CHANNEL.
			throw new CardException("Logical channels are not supported");
		}

		@Override
		public void beginExclusive() {
			// Only checks the connection; no exclusive access is taken, unlike a JDK PC/SC card.
			check();
		}

		@Override
		public void endExclusive() {
			check();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("Control commands are not supported");
		}

		@Override
		public void disconnect(boolean reset) throws CardException {
			if (connected && reset)
				request('R', new byte[0]);
			connected = false;
		}

		void check() {
			if (!connected)
				throw new IllegalStateException("Card has been disconnected");
		}
	}

	private static final class Channel extends CardChannel {
		private final SimCard card;

		Channel(SimCard card) {
			this.card = card;
		}

		@Override
		public Card getCard() {
			return card;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			card.check();
			return new ResponseAPDU(request('A', command.getBytes()));
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
			throw new CardException("Only CommandAPDUs are supported");
		}

		@Override
		public void close() {
			throw new IllegalStateException("The basic channel cannot be closed");
		}
	}
}
