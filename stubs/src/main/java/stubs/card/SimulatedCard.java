/*
 * Stand-in for a GlobalPlatform smart card: jcardsim's JavaCard runtime plus what a real card adds and
 * jcardsim lacks: a default-selected card manager (CardManager, selected on reset and by SELECT with an
 * empty AID or the ISD AID), the SCP02 secure channel handed to applets through GPSystem, the card
 * content states and CPLC handed to applets through OPSystem.
 * Card quirk handled here: jcardsim's short APDU object refuses APDU.sendBytes past offset+length 258,
 * while a real card's 261-byte buffer lets an applet send 255 data bytes from OFFSET_CDATA; every command
 * is therefore processed in jcardsim's large APDU object (same layout, larger limits).
 */
package stubs.card;

import static stubs.Crypto.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.licel.jcardsim.base.LoadFile;
import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.base.SimulatorRuntime;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

import org.globalplatform.GPSystem;

import visa.openplatform.OPSystem;

public final class SimulatedCard extends SimulatorRuntime {
	static final byte[] ISD_AID = unhex("A000000003000000");

	final CardSettings settings;
	final CardSecureChannel channel;
	final CardManager manager;
	/** Card content life cycle states by AID (hex), as OPSystem.setCardContentState leaves them. */
	final Map<String, Byte> contentStates = new HashMap<String, Byte>();
	private boolean managerSelected = true;

	SimulatedCard(CardSettings settings) {
		this.settings = settings;
		this.channel = new CardSecureChannel(settings);
		this.manager = new CardManager(this);
		activateSimulatorRuntimeInstance();
		for (String[] installed : settings.installed)
			manager.preinstall(CardSettings.hex(installed[0]), CardSettings.hex(installed[1]));
	}

	byte[] getATR() {
		return CardSettings.hex(System.getProperty("com.licel.jcardsim.card.ATR", Simulator.DEFAULT_ATR));
	}

	@Override
	public synchronized byte[] transmitCommand(byte[] command) {
		activateSimulatorRuntimeInstance();
		GPSystem.setSecureChannel(channel);
		OPSystem.attachCard(settings.cplc, contentStates);
		try {
			if (isAppletSelectionApdu(command)) {
				int lc = command.length > 5 ? command[ISO7816.OFFSET_LC] & 0xFF : 0;
				byte[] aid = Arrays.copyOfRange(command, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + lc);
				if (lc == 0 || Arrays.equals(aid, ISD_AID)) {
					deselectApplet();
					managerSelected = true;
					channel.resetSecurity();
					return concat(manager.fci(), new byte[] { (byte) 0x90, 0x00 });
				}
				if (lookupApplet(new AID(aid, (short) 0, (byte) lc)) == null)
					return sw(ISO7816.SW_FILE_NOT_FOUND);
				channel.resetSecurity();
				managerSelected = false;
				return super.transmitCommand(command);
			}
			if (managerSelected)
				return manager.process(command);
			return super.transmitCommand(command);
		} catch (ISOException e) {
			return sw(e.getReason());
		}
	}

	/** The 258-byte limit of jcardsim's short APDU object does not hold for a real card's buffer. */
	@Override
	public APDU getCurrentAPDU() {
		return extendedAPDU;
	}

	@Override
	public synchronized void reset() {
		deselectApplet();
		managerSelected = true;
		channel.resetSecurity();
		super.reset();
	}

	private void deselectApplet() {
		if (currentAID != null) {
			deselect(lookupApplet(currentAID));
			currentAID = null;
		}
	}

	void removeApplet(AID aid) {
		if (aid.equals(currentAID))
			deselectApplet();
		deleteApplet(aid);
		contentStates.remove(hex(aidBytes(aid)));
	}

	/** jcardsim's record of a load file: made on the first install from it, dropped on DELETE. */
	void registerLoadFile(LoadFile file) {
		if (!loadFiles.containsKey(file.getAid()))
			loadLoadFile(file);
	}

	void removeLoadFile(AID aid) {
		loadFiles.remove(aid);
	}

	boolean hasApplet(AID aid) {
		return lookupApplet(aid) != null;
	}

	static byte[] aidBytes(AID aid) {
		byte[] b = new byte[16];
		return Arrays.copyOf(b, aid.getBytes(b, (short) 0));
	}

	static byte[] sw(short sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
