/*
 * Stand-in for the card-side Open Platform API class visa.openplatform.OPSystem,
 * which a real card's runtime provides and jcardsim does not. Members as KeyInjectionApplet calls them;
 * the simulated card (stubs.card.SimulatedCard) attaches its CPLC and its card content states.
 */
package visa.openplatform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.JCSystem;

import stubs.Crypto;

public final class OPSystem {
	private static byte[] cplc = new byte[0x2A];
	private static Map<String, Byte> contentStates = new HashMap<String, Byte>();

	private OPSystem() {
	}

	/** Called by the simulated card before it runs a command. */
	public static void attachCard(byte[] cardCplc, Map<String, Byte> cardContentStates) {
		cplc = cardCplc;
		contentStates = cardContentStates;
	}

	/** Sets the life cycle state of the current applet. */
	public static boolean setCardContentState(byte state) {
		contentStates.put(currentAid(), state);
		return true;
	}

	/** Copies length bytes of the CPLC data from offset into the APDU buffer at bOffset. */
	public static boolean getCPLCData(APDU apdu, short bOffset, short offset, short length) {
		if (offset < 0 || length < 0 || offset + length > cplc.length)
			return false;
		System.arraycopy(cplc, offset, apdu.getBuffer(), bOffset, length);
		return true;
	}

	private static String currentAid() {
		AID aid = JCSystem.getAID();
		byte[] b = new byte[16];
		return Crypto.hex(Arrays.copyOf(b, aid == null ? 0 : aid.getBytes(b, (short) 0)));
	}
}
