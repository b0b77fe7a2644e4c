/*
 * Stand-in for the card manager (issuer security domain) of a GlobalPlatform card, which jcardsim lacks:
 * GET DATA 0066 (card recognition data), 9F7F (CPLC), 00E0 (key information); INITIALIZE UPDATE and
 * EXTERNAL AUTHENTICATE (SCP02 i=15 through CardSecureChannel); INSTALL [for load], LOAD, INSTALL
 * [for install (and make selectable)], DELETE. A loaded file is parsed as its Header and Applet
 * components; INSTALL for install creates the applet instance in jcardsim from the applet class the card
 * settings name for the module AID.
 */
package stubs.card;

import static stubs.Crypto.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.licel.jcardsim.base.LoadFile;
import com.licel.jcardsim.base.Module;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

final class CardManager {
	private static final String GP_OID = "2A864886FC6B";

	private final SimulatedCard card;
	/** Loaded files: package AID (hex) to the applet (module) AIDs of its Applet component. */
	private final Map<String, List<byte[]>> loadFiles = new LinkedHashMap<String, List<byte[]>>();

	private byte[] pendingLoadAid;
	private ByteArrayOutputStream loadData;
	private int nextBlock;

	CardManager(SimulatedCard card) {
		this.card = card;
	}

	/** An applet the card was issued with (card.installed): its load file and instance, as INSTALL makes them. */
	void preinstall(byte[] packageAid, byte[] appletAid) {
		List<byte[]> modules = new ArrayList<byte[]>();
		modules.add(appletAid);
		loadFiles.put(hex(packageAid), modules);
		installForInstall(concat(new byte[] { (byte) packageAid.length }, packageAid, new byte[] { (byte) appletAid.length },
				appletAid, new byte[] { (byte) appletAid.length }, appletAid, unhex("0100" + "02C900" + "00")), true);
	}

	byte[] fci() {
		byte[] a5 = tlv(0xA5, tlv(0x9F6E, unhex("479050730000")), tlv(0x9F65, new byte[] { (byte) 0xFF }));
		return tlv(0x6F, tlv(0x84, SimulatedCard.ISD_AID), a5);
	}

	byte[] process(byte[] command) {
		if (command.length < 4)
			return SimulatedCard.sw(ISO7816.SW_WRONG_LENGTH);
		if ((command[ISO7816.OFFSET_CLA] & 0xFB) != 0x80 && command[ISO7816.OFFSET_CLA] != 0x00)
			return SimulatedCard.sw(ISO7816.SW_CLA_NOT_SUPPORTED);
		byte ins = command[ISO7816.OFFSET_INS];
		if (ins == 0x50 || ins == (byte) 0x82)
			return ok(card.channel.process(command));

		byte[] plain = card.channel.unwrap(command);
		byte[] data = plain.length > 5 ? Arrays.copyOfRange(plain, 5, 5 + (plain[4] & 0xFF)) : new byte[0];
		int p1 = plain[ISO7816.OFFSET_P1] & 0xFF, p2 = plain[ISO7816.OFFSET_P2] & 0xFF;
		switch (ins) {
			case (byte) 0xCA:
				return ok(getData(p1 << 8 | p2));
			case (byte) 0xE6:
				requireAuthentication();
				if ((p1 & 0x02) != 0)
					return ok(installForLoad(data));
				if ((p1 & 0x04) != 0)
					return ok(installForInstall(data, (p1 & 0x08) != 0));
				return SimulatedCard.sw(ISO7816.SW_INCORRECT_P1P2);
			case (byte) 0xE8:
				requireAuthentication();
				return ok(load(p1, p2, data));
			case (byte) 0xE4:
				requireAuthentication();
				return ok(delete(data));
			default:
				return SimulatedCard.sw(ISO7816.SW_INS_NOT_SUPPORTED);
		}
	}

	private void requireAuthentication() {
		if (!card.channel.isAuthenticated())
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
	}

	private byte[] getData(int tag) {
		switch (tag) {
			case 0x0066:
				byte[] body = concat(tlv(0x06, unhex(GP_OID + "01")),
						tlv(0x60, tlv(0x06, unhex(GP_OID + "02020201"))),
						tlv(0x63, tlv(0x06, unhex(GP_OID + "03"))),
						tlv(0x64, tlv(0x06, concat(unhex(GP_OID + "04"),
								new byte[] { CardSecureChannel.SCP_VERSION, CardSecureChannel.SCP_OPTION }))));
				return tlv(0x66, tlv(0x73, body));
			case 0x9F7F:
				return tlv(0x9F7F, card.settings.cplc);
			case 0x00E0:
				ByteArrayOutputStream keys = new ByteArrayOutputStream();
				for (int id = 1; id <= 3; id++)
					keys.writeBytes(tlv(0xC0, new byte[] { (byte) id, card.settings.keyVersion, (byte) 0x80, 0x10 }));
				return tlv(0xE0, keys.toByteArray());
			default:
				ISOException.throwIt((short) 0x6A88);
				return null;
		}
	}

	/** INSTALL [for load]: load file AID, security domain AID, hash, parameters, token. */
	private byte[] installForLoad(byte[] data) {
		byte[] aid = lv(data, 0);
		if (aid.length < 5 || loadFiles.containsKey(hex(aid)))
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		pendingLoadAid = aid;
		loadData = new ByteArrayOutputStream();
		nextBlock = 0;
		return new byte[] { 0x00 };
	}

	private byte[] load(int p1, int blockNumber, byte[] block) {
		if (pendingLoadAid == null || blockNumber != nextBlock) {
			pendingLoadAid = null;
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		loadData.writeBytes(block);
		nextBlock++;
		if ((p1 & 0x80) == 0)
			return new byte[0];

		byte[] aid = pendingLoadAid;
		pendingLoadAid = null;
		loadFiles.put(hex(aid), parseLoadFile(aid, loadData.toByteArray()));
		return new byte[] { 0x00 };
	}

	/** Load file data: C4, BER length, components (tag, u2 size, info); Header and Applet are read. */
	private static List<byte[]> parseLoadFile(byte[] aid, byte[] file) {
		int pos = 0;
		if (file.length < 2 || file[pos++] != (byte) 0xC4)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		int len = file[pos++] & 0xFF;
		if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++)
				len = len << 8 | (file[pos++] & 0xFF);
		}
		if (pos + len != file.length)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		byte[] header = null;
		List<byte[]> applets = new ArrayList<byte[]>();
		while (pos + 3 <= file.length) {
			int tag = file[pos];
			int size = (file[pos + 1] & 0xFF) << 8 | (file[pos + 2] & 0xFF);
			byte[] info = Arrays.copyOfRange(file, pos + 3, pos + 3 + size);
			if (tag == 1)
				header = info;
			else if (tag == 3)
				for (int i = 0, p = 1; i < (info[0] & 0xFF); i++, p += 1 + (info[p] & 0xFF) + 2)
					applets.add(Arrays.copyOfRange(info, p + 1, p + 1 + (info[p] & 0xFF)));
			pos += 3 + size;
		}
		// Header: magic DECAFFED, minor, major, flags, package minor, major, AID length, AID
		if (header == null || header.length < 10 || !hex(Arrays.copyOf(header, 4)).equals("DECAFFED")
				|| !Arrays.equals(Arrays.copyOfRange(header, 10, 10 + (header[9] & 0xFF)), aid))
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		return applets;
	}

	/** INSTALL [for install]: load file AID, module AID, application AID, privileges, parameters, token. */
	private byte[] installForInstall(byte[] data, boolean makeSelectable) {
		int pos = 0;
		byte[] loadAid = lv(data, pos);
		pos += 1 + loadAid.length;
		byte[] moduleAid = lv(data, pos);
		pos += 1 + moduleAid.length;
		byte[] appAid = lv(data, pos);
		pos += 1 + appAid.length;
		byte[] privileges = lv(data, pos);
		pos += 1 + privileges.length;
		byte[] params = lv(data, pos);

		List<byte[]> modules = loadFiles.get(hex(loadAid));
		if (modules == null || modules.stream().noneMatch(m -> Arrays.equals(m, moduleAid)))
			ISOException.throwIt((short) 0x6A88);
		AID instance = new AID(appAid, (short) 0, (byte) appAid.length);
		if (card.hasApplet(instance))
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		String className = card.settings.appletClasses.get(hex(moduleAid));
		if (className == null)
			ISOException.throwIt((short) 0x6A80);
		Class<? extends Applet> appletClass;
		try {
			appletClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader())
					.asSubclass(Applet.class);
		} catch (ClassNotFoundException e) {
			ISOException.throwIt((short) 0x6A80);
			return null;
		}
		// Application specific parameters are the value of tag C9 in the install parameters.
		byte[] appParams = params.length >= 2 && params[0] == (byte) 0xC9 ? lv(params, 1) : new byte[0];
		byte[] bArray = concat(new byte[] { (byte) appAid.length }, appAid,
				new byte[] { (byte) privileges.length }, privileges, new byte[] { (byte) appParams.length }, appParams);
		AID loadFile = new AID(loadAid, (short) 0, (byte) loadAid.length);
		AID module = new AID(moduleAid, (short) 0, (byte) moduleAid.length);
		card.registerLoadFile(new LoadFile(loadFile, new Module(module, appletClass)));
		try {
			card.installApplet(loadFile, module, instance, bArray, (short) 0, (byte) bArray.length);
		} catch (RuntimeException e) {
			ISOException.throwIt((short) 0x6A80);
		}
		card.contentStates.put(hex(appAid), (byte) (makeSelectable ? 0x07 : 0x03));
		return new byte[] { 0x00 };
	}

	/** DELETE: tag 4F with a load file AID (its applet instances go too) or an applet instance AID. */
	private byte[] delete(byte[] data) {
		if (data.length < 2 || data[0] != 0x4F)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		byte[] aid = lv(data, 1);
		List<byte[]> modules = loadFiles.remove(hex(aid));
		AID instance = new AID(aid, (short) 0, (byte) aid.length);
		if (modules != null) {
			card.removeLoadFile(instance);
			for (byte[] m : modules) {
				AID a = new AID(m, (short) 0, (byte) m.length);
				if (card.hasApplet(a))
					card.removeApplet(a);
			}
		} else if (card.hasApplet(instance)) {
			card.removeApplet(instance);
		} else {
			ISOException.throwIt((short) 0x6A88);
		}
		return new byte[] { 0x00 };
	}

	private static byte[] lv(byte[] data, int pos) {
		if (pos >= data.length || pos + 1 + (data[pos] & 0xFF) > data.length)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		return Arrays.copyOfRange(data, pos + 1, pos + 1 + (data[pos] & 0xFF));
	}

	private static byte[] ok(byte[] data) {
		return concat(data, new byte[] { (byte) 0x90, 0x00 });
	}

	static byte[] tlv(int tag, byte[]... values) {
		byte[] value = concat(values);
		byte[] t = tag > 0xFF ? new byte[] { (byte) (tag >> 8), (byte) tag } : new byte[] { (byte) tag };
		return concat(t, berLength(value.length), value);
	}

}
