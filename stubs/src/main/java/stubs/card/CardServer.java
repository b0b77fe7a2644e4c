/*
 * Stand-in for a card sitting in a card reader: holds one SimulatedCard (jcardsim plus the GlobalPlatform
 * card manager stand-in) and serves it on 127.0.0.1 to the stand-in readers of StubCardProvider, so the
 * card keeps its content between program runs, like a real card left in its reader.
 * Start: java -cp <stubs jar, jcardsim, capfile, applet classes> stubs.card.CardServer [card.properties]
 * (-Dcard.<setting>=... overrides a setting of the file).
 * Port: system property stubs.card.port (default 9025). Each request: op ('P' presence, 'R' reset,
 * 'A' APDU), u2 length, data; each answer: u2 length, data.
 */
package stubs.card;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public final class CardServer implements AutoCloseable {
	static final int DEFAULT_PORT = 9025;

	private final SimulatedCard card;
	private final ServerSocket server;

	public CardServer(Properties cardProperties, int port) throws IOException {
		this.card = new SimulatedCard(new CardSettings(cardProperties));
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "card-server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				int op;
				while ((op = in.read()) >= 0) {
					byte[] data = new byte[in.readUnsignedShort()];
					in.readFully(data);
					byte[] answer;
					switch (op) {
						case 'P':
							answer = new byte[] { 1 };
							break;
						case 'R':
							card.reset();
							answer = card.getATR();
							break;
						case 'A':
							try {
								answer = card.transmitCommand(data);
							} catch (RuntimeException e) {
								e.printStackTrace();
								answer = new byte[] { 0x6F, 0x00 };
							}
							break;
						default:
							answer = new byte[0];
					}
					out.writeShort(answer.length);
					out.write(answer);
					out.flush();
				}
			} catch (IOException e) {
				if (!server.isClosed())
					System.err.println("card server: " + e);
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		if (args.length > 0)
			try (InputStream in = new FileInputStream(args[0])) {
				p.load(in);
			}
		for (String name : System.getProperties().stringPropertyNames())
			if (name.startsWith("card."))
				p.setProperty(name, System.getProperty(name));
		CardServer s = new CardServer(p, Integer.getInteger("stubs.card.port", DEFAULT_PORT));
		System.out.println("Simulated card served on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
