package galtatra.etp.common.crypto.payshield9000.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import stubs.hsm.PayShieldStandIn;

/** The connector's fail-over and reply matching. */
class HsmConnectionTest {

	/**
	 * Builds a single-port RealHsmBase on the loopback address and cuts the executor's exchange
	 * timeout to 500, so exchanges that get no answer end sooner.
	 */
	static RealHsmBase realHsm(int port) {
		RealHsmBase hsm = new RealHsmBase(new RealHsmBase.RealHsmPort[] { new RealHsmBase.RealHsmPort("127.0.0.1", port, 2, 2000) }, false);
		hsm.commandExecutor.exchangeTimeout = 500;
		return hsm;
	}

	@Test
	void portDownAndBack_commandsFlowAgain() throws Exception {
		PayShield9000CommandError.fill();
		PayShieldStandIn standIn = new PayShieldStandIn(0);
		int port = standIn.getPort();
		RealHsmBase real = realHsm(port);
		PayShield9000Connector hsm = new PayShield9000Connector(real);
		byte[] payload = "ping".getBytes();
		assertArrayEquals("0004ping".getBytes(), hsm.Echo(payload));

		standIn.close();
		assertThrows(IOException.class, () -> hsm.Echo(payload));
		// A failed exchange marks the port inaccessible, and the next command fails as well.
		assertFalse(real.isAccessible());
		assertThrows(IOException.class, () -> hsm.Echo(payload));

		try (PayShieldStandIn back = new PayShieldStandIn(port)) {
			real.testHSM(true); // what RealHSMTester runs for an inaccessible port
			assertTrue(real.isAccessible());
			assertArrayEquals("0004ping".getBytes(), hsm.Echo(payload));
		}
	}

	@Test
	void replyForAnotherHeaderIsNotTaken() throws Exception {
		PayShield9000CommandError.fill();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					byte[] frame = new byte[in.readUnsignedShort()];
					in.readFully(frame);
					// The decoy reply, sent first, carries the request's header with its fourth
					// byte altered. The connector must skip it and take the second reply, whose
					// body after its first four characters is 0002ok.
					byte[] other = Arrays.copyOf(frame, 4);
					other[3] ^= 0x55;
					reply(out, other, "B315");
					reply(out, frame, "B3000002ok");
				} catch (IOException e) {
					// the test fails on the missing reply
				}
			});
			t.setDaemon(true);
			t.start();
			PayShield9000Connector hsm = new PayShield9000Connector(realHsm(server.getLocalPort()));
			assertArrayEquals("0002ok".getBytes(), hsm.Echo("ok".getBytes()));
		}
	}

	@Test
	void laterHsmIsRetestedToo() throws Exception {
		realHsm(1); // an HSM made before
		try (PayShieldStandIn standIn = new PayShieldStandIn(0)) {
			RealHsmBase later = realHsm(standIn.getPort());
			// Marking the socket manager unavailable leaves the later HSM in the state a failed
			// exchange would, without needing a failing server.
			later.commandExecutor._socketsManagerList.get(0).setManagerAvailable(false); // as after a failed exchange
			// The tester is handed an empty array, yet the later HSM must still come out
			// accessible.
			RealHSMTester.getInstance(new RealHsmBase[0]).test();
			assertTrue(later.isAccessible());
		}
	}

	@Test
	void interruptedWaitIsNotTakenForAReply() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			RealHsmBase hsm = realHsm(server.getLocalPort());
			// With the interrupt flag already set, the wait for a reply must end in
			// InterruptedException; this server never reads or answers anyway.
			Thread.currentThread().interrupt();
			assertThrows(InterruptedException.class, () -> hsm.commandExecutor.ExecuteCommand(RealHsmBase.getTestEchoCommand()));
		} finally {
			// Clears the flag so the interrupt does not carry over to later tests on this thread.
			Thread.interrupted();
		}
	}

	static void reply(DataOutputStream out, byte[] header, String body) throws IOException {
		// The two-byte length counts the four header bytes plus the body, so body B315 gives 8.
		out.writeShort(4 + body.length());
		out.write(header, 0, 4);
		out.write(body.getBytes());
		out.flush();
	}
}
