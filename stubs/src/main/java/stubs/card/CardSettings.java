/*
 * Settings of the simulated card that stands in for a real GlobalPlatform card (stubs/card/card.properties):
 * its static SCP02 keys and key version, its CPLC, the applets it was issued with, and which applet class runs for an applet AID of a
 * loaded CAP (the CAP carries no Java bytecode for jcardsim, so the card's "mask" names the class).
 */
package stubs.card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import stubs.Crypto;

final class CardSettings {
	final byte keyVersion;
	final byte[] enc;
	final byte[] mac;
	final byte[] dek;
	final byte[] cplc;
	final Map<String, String> appletClasses = new HashMap<String, String>();
	/** Applets the card was issued with: package AID and applet AID pairs (card.installed=PKG:APPLET,...). */
	final List<String[]> installed = new ArrayList<String[]>();

	CardSettings(Properties p) {
		keyVersion = (byte) Integer.parseInt(p.getProperty("card.keyVersion"));
		enc = hex(p.getProperty("card.key.enc"));
		mac = hex(p.getProperty("card.key.mac"));
		dek = hex(p.getProperty("card.key.dek"));
		cplc = hex(p.getProperty("card.cplc"));
		for (String entry : p.getProperty("card.installed", "").split(","))
			if (!entry.isBlank())
				installed.add(entry.trim().split(":"));
		for (String name : p.stringPropertyNames())
			if (name.startsWith("card.applet."))
				appletClasses.put(name.substring("card.applet.".length()).toUpperCase(Locale.ROOT), p.getProperty(name).trim());
	}

	/** Key diversification data of INITIALIZE UPDATE: IC fabricator, IC type and IC serial number from the CPLC. */
	byte[] keyDiversificationData() {
		byte[] kdd = new byte[10];
		System.arraycopy(cplc, 0, kdd, 0, 4);
		System.arraycopy(cplc, 12, kdd, 4, 4);
		return kdd;
	}

	/** Hex digits of a setting; white space is skipped. */
	static byte[] hex(String s) {
		return Crypto.unhex(s.replaceAll("\\s", ""));
	}
}
