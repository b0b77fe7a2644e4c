/*
 * Tests the PayShield 9000 connector against a local socket server. The server reads each command
 * framed by a two-byte length and answers with a canned reply behind the command's own four-byte
 * header. The tests check the bytes the connector sends, how error replies become
 * PayShield9000Exception codes and texts, and the reply-code check. Error texts come from the
 * reply's own table first and then from General, so each test calls
 * PayShield9000CommandError.fill() before relying on them. PayShield9000Connector.HsmResponseCode
 * is static, so its value after a test is whatever the last reply left.
 */
package galtatra.etp.common.crypto.payshield9000;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class PayShieldExchangeTest {

	/** Answers each framed command with the next reply, echoing the command's 4-byte header. */
	static Thread serve(ServerSocket server, List<byte[]> received, String... replies) {
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				for (String reply : replies) {
					// Frames start with an unsigned two-byte big-endian length, so one frame holds
					// at most 65535 bytes.
					byte[] frame = new byte[in.readUnsignedShort()];
					in.readFully(frame);
					received.add(frame);
					byte[] body = reply.getBytes("US-ASCII");
					// The reply length counts the echoed four-byte header plus the body. For
					// "JB24" that is 4 + 4 = 8.
					out.writeShort(4 + body.length);
					out.write(frame, 0, 4);
					out.write(body);
					out.flush();
				}
			} catch (Exception e) {
				// the test fails on the missing frames
			}
		});
		// As a daemon, a thread still blocked in accept or read cannot keep the test JVM running
		// after a failure.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void commandIsFramedAndErrorReplyIsMappedToText() throws Exception {
		PayShield9000CommandError.fill();
		List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The first reply, JB24, is an error reply with code 24. The second reply, JB00012345,
			// is a success reply: code 00 followed by the PIN digits 012345.
			Thread t = serve(server, received, "JB24", "JB00012345");
			RealHsmBase hsm = new RealHsmBase(new RealHsmBase.RealHsmPort[] {
					new RealHsmBase.RealHsmPort("127.0.0.1", server.getLocalPort(), 1, 5000) }, false);
			PayShield9000Connector connector = new PayShield9000Connector(hsm);

			PayShield9000Exception e = assertThrows(PayShield9000Exception.class,
					() -> connector.GenerateRandomPin("123456789012"));
			assertEquals(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, e.Code());
			// The error code 24 is not in any table shown for JB here, so its text must come from
			// General.
			assertTrue(e.getMessage().contains("code = 24;"), e.getMessage());
			assertTrue(e.getMessage().contains("PIN is fewer than 4 or more than 12 digits in length"), e.getMessage());
			assertEquals("JB", PayShield9000Connector.HsmResponseCode);

			// The same connector keeps working after the error, and the returned value is the
			// reply body after "JB00".
			assertArrayEquals("012345".getBytes(), connector.GenerateRandomPin("123456789012"));
			t.join(5000);
		}
		assertEquals(2, received.size());
		// 4-byte header, then the command as the connector builds it
		assertEquals("JA123456789012", new String(Arrays.copyOfRange(received.get(0), 4, received.get(0).length)));
		// 4 + 14 is the echoed header plus "JA" and the twelve digits passed in.
		assertEquals(4 + 14, received.get(0).length);
	}

	@Test
	void ipekExportSendsTheKsnFromItsFile() throws Exception {
		File dir = new File("_vendor");
		dir.mkdir();
		Files.write(new File(dir, "...").toPath(), "BDK01:U0123456789ABCDEFFEDCBA9876543210".getBytes());
		Files.write(new File(dir, "acme-vendor.tmk.key").toPath(), "TMK01:U1111111111111111EEEEEEEEEEEEEEEE".getBytes());
		Files.write(new File(dir, "iksn.txt").toPath(), "FFFF9876543210E00000".getBytes());
		List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			serve(server, received, "A100");
			new PayShield9000Connector(new RealHsmBase(new RealHsmBase.RealHsmPort[] {
					new RealHsmBase.RealHsmPort("127.0.0.1", server.getLocalPort(), 1, 5000) }, false)).tr31_GenerateAndExportIPEK();
		} finally {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
		// Only the first frame is compared, from byte 4 on, against the exact command text the
		// connector builds from the three files.
		assertEquals("A0B302U02U0123456789ABCDEFFEDCBA9876543210FFFF9876543210E;1U1111111111111111EEEEEEEEEEEEEEEER&B1X00S00",
				new String(Arrays.copyOfRange(received.get(0), 4, received.get(0).length)));
	}

	@Test
	void errorCodeIsLookedUpInTheReplyTableThenInTheGeneralTable() {
		PayShield9000CommandError.fill();
		// ValidateResponse only compares byte arrays, so no HSM connection is needed and null is
		// passed.
		PayShield9000Connector connector = new PayShield9000Connector(null);
		byte[] request = "IE0".getBytes();

		PayShield9000Exception own = assertThrows(PayShield9000Exception.class,
				() -> connector.ValidateResponse(request, "IF01".getBytes()));
		assertTrue(own.getMessage().contains(new IF().map.get("01")), own.getMessage());

		PayShield9000Exception general = assertThrows(PayShield9000Exception.class,
				() -> connector.ValidateResponse(request, "IF42".getBytes()));
		assertTrue(general.getMessage().contains(General.map.get("42")), general.getMessage());

		PayShield9000Exception parity = assertThrows(PayShield9000Exception.class,
				() -> connector.ValidateResponse("IC".getBytes(), "ID10".getBytes()));
		assertEquals(PayShield9000Exception.ExceptionCode.EX_KEY_PARITY_ERROR, parity.Code());

		PayShield9000Exception mismatch = assertThrows(PayShield9000Exception.class,
				() -> connector.ValidateResponse(request, "IG00".getBytes()));
		assertEquals(PayShield9000Exception.ExceptionCode.EX_RESPONSE_CODE_DOES_NOT_MATCH, mismatch.Code());
		assertEquals("FF", PayShield9000Connector.HsmResponseCode);
	}
}
