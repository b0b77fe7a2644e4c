/*
 * Checks the key-injection applet's access rules through KeyInjectionSmartcardAPI on a card with
 * the applet installed. The rules covered are PIN retry blocking, RSA and certificate commands
 * gated on PIN checks, and the allowed order of status changes. Refusals surface as exceptions
 * whose message ends with the status word, and sw pulls that message out. Most tests start from
 * personalise, which leaves the applet in state 3 and power-cycles the card so that no PIN counts
 * as verified.
 */
package galtatra.etp.rkl.kis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galtatra.etp.common.Util;
import galtatra.etp.common.smartcard.reader.SmartCardReader;

import org.junit.jupiter.api.Test;

/** KeyInjectionApplet's rules, driven through KeyInjectionSmartcardAPI on the simulated card. */
class KisAppletRulesTest {

	/** PINs 6789 and 1234 and a zero MAC key put by the API, state INITIALIZED; returns a new session. */
	@SuppressWarnings("deprecation")
	static SmartCardReader personalise(CardStandIns s, int readerIndex) throws Exception {
		SmartCardReader reader = s.reader(readerIndex);
		KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(reader);
		api.Select();
		api.SetPin((byte) 2, Util.hexStringToByteArray("6789"));
		api.SetPin((byte) 2, Util.hexStringToByteArray("1234"));
		api.SetMacKey(new byte[16]);
		api.SetStatus((byte) 3);
		// After this power cycle callers must select the applet again.
		reader.PowerOff();
		reader.PowerOn();
		return reader;
	}

	private static String sw(Executable e) {
		// Any Exception counts; its message is returned so callers can match the trailing SW.
		return assertThrows(Exception.class, e::run).getMessage();
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, so API calls can be passed as lambdas or
	 * method references.
	 */
	interface Executable {
		void run() throws Exception;
	}

	@Test
	void wrongPinThreeTimesBlocksTheApplet() throws Exception {
		try (CardStandIns s = new CardStandIns(true)) {
			SmartCardReader reader = personalise(s, 0);
			KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(reader);
			api.Select();
			byte[] wrong = Util.hexStringToByteArray("0000");
			assertTrue(sw(() -> api.VerifyPin((byte) 2, wrong)).endsWith("(SW = 6982)"));
			assertTrue(sw(() -> api.VerifyPin((byte) 2, wrong)).endsWith("(SW = 6982)"));
			// The third wrong PIN in a row answers 6283 instead of 6982, and GetStatus then reads
			// 0x83 instead of 3.
			assertTrue(sw(() -> api.VerifyPin((byte) 2, wrong)).endsWith("(SW = 6283)"));
			assertEquals((byte) 0x83, api.GetStatus((byte) 0, (byte) 0));
			// blocked: the right PIN and STORE DATA are refused too
			assertTrue(sw(() -> api.VerifyPin((byte) 2, Util.hexStringToByteArray("6789"))).endsWith("(SW = 6283)"));
			SmartCardReader.CardResponse res = reader.Apdu(Util.hexStringToByteArray("80E2000000"));
			assertEquals("6283", Util.byteArrayToHexString(new byte[] { res.sw1, res.sw2 }));
		}
	}

	@Test
	void rsaCommandsAreRefusedBeforeThePinsAreVerified() throws Exception {
		try (CardStandIns s = new CardStandIns(true)) {
			KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(personalise(s, 0));
			api.Select();
			assertTrue(sw(api::GenerateSessionRsaKey).endsWith("(SW = 6982)"));
			api.VerifyPin((byte) 2, Util.hexStringToByteArray("1234"));
			// Verifying one PIN is not enough; the command is accepted only once both have been
			// verified.
			assertTrue(sw(api::GenerateSessionRsaKey).endsWith("(SW = 6982)"));
			api.VerifyPin((byte) 2, Util.hexStringToByteArray("6789"));
			assertEquals(257, api.GenerateSessionRsaKey().modulus.length);
		}
	}

	@Test
	void certRequestIsRefusedBeforeThePinsAreVerified() throws Exception {
		try (CardStandIns s = new CardStandIns(true)) {
			KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(personalise(s, 0));
			api.Select();
			assertTrue(sw(() -> api.GenerateCertRequest(new byte[8])).endsWith("(SW = 6982)"));
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	void setStatusFollowsTheStateOrder() throws Exception {
		try (CardStandIns s = new CardStandIns(true)) {
			// A fresh session without personalise, so the applet has neither PINs nor a MAC key
			// yet.
			KeyInjectionSmartcardAPI api = new KeyInjectionSmartcardAPI(s.reader(0));
			api.Select();
			// INITIALIZED needs the generating PINs and the MAC key; PERSONALIZED needs both PIN groups
			assertTrue(sw(() -> api.SetStatus((byte) 3)).endsWith("(SW = 6985)"));
			api.SetPin((byte) 2, Util.hexStringToByteArray("6789"));
			api.SetPin((byte) 2, Util.hexStringToByteArray("1234"));
			assertTrue(sw(() -> api.SetStatus((byte) 3)).endsWith("(SW = 6985)"));
			assertTrue(sw(() -> api.SetStatus((byte) 1)).endsWith("(SW = 6985)"));
			api.SetMacKey(new byte[16]);
			api.SetStatus((byte) 3);
			assertEquals(3, api.GetStatus((byte) 0, (byte) 0));
			// back to PERSONALIZED is refused once a state is set; unknown states are refused
			assertTrue(sw(() -> api.SetStatus((byte) 1)).endsWith("(SW = 6985)"));
			assertTrue(sw(() -> api.SetStatus((byte) 2)).endsWith("(SW = 6B00)"));
			// PINs can no longer be put
			assertTrue(sw(() -> api.SetPin((byte) 2, Util.hexStringToByteArray("5555"))).endsWith("(SW = 6500)"));
		}
	}
}
