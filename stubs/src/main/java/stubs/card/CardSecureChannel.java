/*
 * Stand-in for the GlobalPlatform secure channel that a real card's runtime (its security domain)
 * provides and jcardsim does not: the card side of SCP02 option i=15 (three static keys, explicit
 * initiation, C-MAC on the modified APDU, ICV encrypted for each command after the first).
 * The card manager stand-in (CardManager) and applets (through org.globalplatform.GPSystem) use it.
 */
package stubs.card;

import static stubs.Crypto.*;

import java.security.SecureRandom;
import java.util.Arrays;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;

import org.globalplatform.SecureChannel;

public final class CardSecureChannel implements SecureChannel {
	static final byte SCP_VERSION = 0x02;
	static final byte SCP_OPTION = 0x15;

	private final CardSettings settings;
	private final SecureRandom random = new SecureRandom();
	private int sequenceCounter;

	private byte securityLevel;
	private byte[] sessionEnc;
	private byte[] sessionMac;
	private byte[] sessionDek;
	private byte[] hostChallenge;
	private byte[] cardChallenge;
	private byte[] lastMac;

	CardSecureChannel(CardSettings settings) {
		this.settings = settings;
	}

	@Override
	public byte getSecurityLevel() {
		return securityLevel;
	}

	@Override
	public void resetSecurity() {
		securityLevel = NO_SECURITY_LEVEL;
		sessionEnc = sessionMac = sessionDek = null;
		hostChallenge = cardChallenge = lastMac = null;
	}

	boolean isAuthenticated() {
		return (securityLevel & AUTHENTICATED) != 0;
	}

	/** INITIALIZE UPDATE and EXTERNAL AUTHENTICATE sent to an applet. */
	@Override
	public short processSecurity(APDU apdu) {
		byte[] buf = apdu.getBuffer();
		short len = apdu.setIncomingAndReceive();
		byte[] command = Arrays.copyOf(buf, ISO7816.OFFSET_CDATA + len);
		byte[] response = process(command);
		System.arraycopy(response, 0, buf, ISO7816.OFFSET_CDATA, response.length);
		return (short) response.length;
	}

	/** Handles INITIALIZE UPDATE (INS 50) or EXTERNAL AUTHENTICATE (INS 82); returns the response data. */
	byte[] process(byte[] command) {
		switch (command[ISO7816.OFFSET_INS]) {
			case 0x50:
				return initializeUpdate(command);
			case (byte) 0x82:
				externalAuthenticate(command);
				return new byte[0];
			default:
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
				return null;
		}
	}

	private byte[] initializeUpdate(byte[] command) {
		resetSecurity();
		byte keyVersion = command[ISO7816.OFFSET_P1];
		if (keyVersion != 0 && keyVersion != settings.keyVersion)
			ISOException.throwIt((short) 0x6A88);
		if ((command[ISO7816.OFFSET_LC] & 0xFF) != 8 || command.length < ISO7816.OFFSET_CDATA + 8)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		hostChallenge = Arrays.copyOfRange(command, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + 8);
		cardChallenge = new byte[6];
		random.nextBytes(cardChallenge);
		byte[] seq = { (byte) (sequenceCounter >> 8), (byte) sequenceCounter };

		sessionEnc = sessionKey(settings.enc, 0x0182, seq);
		sessionMac = sessionKey(settings.mac, 0x0101, seq);
		sessionDek = sessionKey(settings.dek, 0x0181, seq);

		byte[] cardCryptogram = cbcMac(sessionEnc, pad(concat(hostChallenge, seq, cardChallenge), true));
		return concat(settings.keyDiversificationData(), new byte[] { settings.keyVersion, SCP_VERSION }, seq,
				cardChallenge, cardCryptogram);
	}

	private void externalAuthenticate(byte[] command) {
		if (sessionMac == null || (command[ISO7816.OFFSET_CLA] & 0x04) == 0)
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		if ((command[ISO7816.OFFSET_LC] & 0xFF) != 16 || command.length < ISO7816.OFFSET_CDATA + 16)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		byte level = command[ISO7816.OFFSET_P1];
		if (level != 0x00 && level != C_MAC && level != (C_MAC | C_DECRYPTION))
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);

		byte[] seq = { (byte) (sequenceCounter >> 8), (byte) sequenceCounter };
		byte[] expected = cbcMac(sessionEnc, pad(concat(seq, cardChallenge, hostChallenge), true));
		byte[] hostCryptogram = Arrays.copyOfRange(command, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + 8);
		byte[] mac = Arrays.copyOfRange(command, ISO7816.OFFSET_CDATA + 8, ISO7816.OFFSET_CDATA + 16);
		byte[] expectedMac = retailMac(sessionMac, new byte[8], pad(Arrays.copyOf(command, ISO7816.OFFSET_CDATA + 8), true));
		if (!Arrays.equals(expected, hostCryptogram) || !Arrays.equals(expectedMac, mac)) {
			resetSecurity();
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
		lastMac = mac;
		sequenceCounter = (sequenceCounter + 1) & 0xFFFF;
		securityLevel = (byte) (AUTHENTICATED | level);
	}

	/**
	 * Checks the C-MAC (and removes the encryption) of the command held in buffer[offset..offset+length):
	 * header, Lc, data. Returns the length of header, Lc and plain data left in place.
	 */
	@Override
	public short unwrap(byte[] buffer, short offset, short length) {
		byte[] command = Arrays.copyOfRange(buffer, offset, offset + length);
		byte[] plain = unwrap(command);
		System.arraycopy(plain, 0, buffer, offset, plain.length);
		return (short) plain.length;
	}

	/** Returns the command without C-MAC and encryption: header, Lc of the plain data, plain data. */
	byte[] unwrap(byte[] command) {
		if ((command[ISO7816.OFFSET_CLA] & 0x04) == 0) {
			if ((securityLevel & C_MAC) != 0)
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			return command;
		}
		if ((securityLevel & C_MAC) == 0)
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		int lc = command[ISO7816.OFFSET_LC] & 0xFF;
		if (lc < 8 || command.length < ISO7816.OFFSET_CDATA + lc)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		byte[] data = Arrays.copyOfRange(command, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + lc - 8);
		byte[] mac = Arrays.copyOfRange(command, ISO7816.OFFSET_CDATA + lc - 8, ISO7816.OFFSET_CDATA + lc);
		if ((securityLevel & C_DECRYPTION) != 0 && data.length > 0)
			data = unpad(cbc(false, sessionEnc, new byte[8], data));

		byte[] header = Arrays.copyOf(command, ISO7816.OFFSET_CDATA);
		header[ISO7816.OFFSET_LC] = (byte) (data.length + 8);
		byte[] icv = des(true, sessionMac, lastMac);
		byte[] expected = retailMac(sessionMac, icv, pad(concat(header, data), true));
		if (!Arrays.equals(expected, mac)) {
			resetSecurity();
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
		lastMac = mac;
		header[ISO7816.OFFSET_CLA] &= ~0x04;
		header[ISO7816.OFFSET_LC] = (byte) data.length;
		return concat(header, data);
	}

	/** R-MAC and R-ENCRYPTION are not offered (EXTERNAL AUTHENTICATE refuses them): data stays as is. */
	@Override
	public short wrap(byte[] buffer, short offset, short length) {
		return length;
	}

	/** Sensitive data of STORE DATA / PUT KEY: decrypted in place with the session DEK, 3DES ECB. */
	@Override
	public short decryptData(byte[] buffer, short offset, short length) {
		if (sessionDek == null || length % 8 != 0)
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		byte[] plain = ecb(false, sessionDek, Arrays.copyOfRange(buffer, offset, offset + length));
		System.arraycopy(plain, 0, buffer, offset, length);
		return length;
	}

	private static byte[] unpad(byte[] data) {
		int i = data.length - 1;
		while (i >= 0 && data[i] == 0)
			i--;
		if (i < 0 || data[i] != (byte) 0x80)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		return Arrays.copyOf(data, i);
	}
}
