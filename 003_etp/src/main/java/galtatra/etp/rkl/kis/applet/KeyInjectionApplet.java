/*
 * A Java Card applet that takes PINs, a PAN and a double-length DES MAC key during
 * personalization, then checks PINs and generates and hands out 2048-bit RSA keys and a MAC over a
 * certificate request. process sends each command to a handler by CLA and INS, and checks a state
 * byte kept in ProtectedEEPROM before most proprietary commands. SELECT gets the GlobalPlatform
 * SecureChannel, and INITIALIZE UPDATE and EXTERNAL AUTHENTICATE open it. unwrapIncomingData and
 * wrapAndSendData then use it to check and protect the data of later commands. Buffers that clear
 * on deselect hold data that arrives over several commands: SessionDesKeyBuffer collects RSA
 * ciphertext, and workingBuffer keeps the encrypted POS private exponent in its first 256 bytes
 * and the certificate request data after that.
 */
package galtatra.etp.rkl.kis.applet;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;
import javacard.security.Signature;

import javacardx.crypto.Cipher;

import org.globalplatform.GPSystem;
import org.globalplatform.SecureChannel;

import visa.openplatform.OPSystem;

public class KeyInjectionApplet extends Applet {
	/**
	 * BER-TLV tags that processSelect uses to build the FCI reply to SELECT.
	 */
	static final byte FCI_TEMPLATE = (byte) 0x6f;
	static final byte AID_Tag = (byte) 0x84;
	static final byte Proprietary_Data_Template = (byte) 0xa5;



	private static final byte BITS_IN_BYTE = 8;
	private static final short CPLC_LENGTH = 4;

	private static final short DES2_SIZE_IN_BITS = 128;
	/**
	 * 128 / 8 gives a 16-byte double-length DES key.
	 */
	private static final short DES2_LENGTH = (short) (DES2_SIZE_IN_BITS / BITS_IN_BYTE);

	private static final short RSA_SIZE_IN_BITS = 2048;
	/**
	 * 2048 / 8 gives 256 bytes. This is the modulus length, and workingBuffer also uses it as the
	 * offset where certificate request data starts.
	 */
	private static final short RSA_LENGTH = (short) (RSA_SIZE_IN_BITS / BITS_IN_BYTE);

	/**
	 * Set during SELECT. Every handler that calls it depends on SELECT having run first in the
	 * current selection.
	 */
	private SecureChannel AppSecureChannel;

	/**
	 * The first group is checked by VERIFY with P2=1 and guards MAC key loading once bit 0x01 is
	 * set. The second is checked with P2=2 and guards the RSA and certificate commands.
	 */
	private PinGroup PinsForIntializing;
	private PinGroup PinsForGenerating;

	/**
	 * Seven bytes hold 14 BCD nibbles of PIN digits. Unused nibbles are padded with 0xF.
	 */
	private byte[] pin;
	/**
	 * Six PAN bytes from DGI 0101. They are XORed into bytes 1 to 6 of format 0 and 3 PIN blocks.
	 * The array is persistent, so a PAN stored in an earlier command still applies.
	 */
	private byte[] PAN;

	private DESKey DesMacKey;
	private Signature DesMac;

	private DESKey SessionDesKey;
	/**
	 * Collects the RSA-encrypted session DES key over several GENERATE commands.
	 * SessionDesKeyBufferCurrentOffset[0] is the number of bytes written so far, and deselect
	 * resets both to zero.
	 */
	private byte[] SessionDesKeyBuffer;
	private short[] SessionDesKeyBufferCurrentOffset;
	private Cipher DesCipherECB;

	private Cipher RsaCipherPkcs;
	private KeyPair PosRsaPair;
	private KeyPair SessionRsaPair;

	private byte[] rsaKeyBuffer;

	/**
	 * 1024 bytes. Bytes 0 to 255 first hold the decrypted session DES key and then the
	 * DES-encrypted POS private exponent. Request data for the MAC starts at byte 256.
	 */
	private byte[] workingBuffer;
	/**
	 * Index 0 is the length of the encrypted POS private exponent, and zero means none is stored
	 * yet. Index 1 is the number of certificate request bytes stored from offset RSA_LENGTH.
	 */
	private short[] workingBufferLength;

	protected KeyInjectionApplet(byte[] buffer, short offset, byte length) {
		this.EEPROM = new ProtectedEEPROM();
		this.PinsForIntializing = new PinGroup();
		this.PinsForGenerating = new PinGroup();

		this.pin = new byte[7];
		this.PAN = new byte[6];

		this.DesMacKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, DES2_SIZE_IN_BITS, false);
		this.DesMac = Signature.getInstance(Signature.ALG_DES_MAC8_NOPAD, false);

		this.SessionDesKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, DES2_SIZE_IN_BITS, false);

		final short MODULUS_MAX_LENGTH = RSA_LENGTH;
		// 256 * 2 = 512 bytes, enough for one 256-byte RSA ciphertext.
		this.SessionDesKeyBuffer = JCSystem.makeTransientByteArray((short) (MODULUS_MAX_LENGTH * 2), JCSystem.CLEAR_ON_DESELECT);
		this.SessionDesKeyBufferCurrentOffset = JCSystem.makeTransientShortArray((short) 1, JCSystem.CLEAR_ON_DESELECT);

		this.DesCipherECB = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);

		this.RsaCipherPkcs = Cipher.getInstance(Cipher.ALG_RSA_PKCS1, false);
		this.PosRsaPair = new KeyPair(KeyPair.ALG_RSA, RSA_SIZE_IN_BITS);
		this.SessionRsaPair = new KeyPair(KeyPair.ALG_RSA, RSA_SIZE_IN_BITS);

		this.rsaKeyBuffer = JCSystem.makeTransientByteArray((short) (MODULUS_MAX_LENGTH * 2), JCSystem.CLEAR_ON_DESELECT);
		// 256 * 4 = 1024 bytes.
		this.workingBuffer = JCSystem.makeTransientByteArray((short) (MODULUS_MAX_LENGTH * 4), JCSystem.CLEAR_ON_DESELECT);
		this.workingBufferLength = JCSystem.makeTransientShortArray((short) 2, JCSystem.CLEAR_ON_DESELECT);

		// The install parameters start with an AID length byte followed by the AID, so the
		// instance is registered under that AID.
		this.register(buffer, (short) (offset + 1), buffer[offset]);
	}

	public static void install(byte[] buffer, short offset, byte length) {
		new KeyInjectionApplet(buffer, offset, length);
	}

	/**
	 * Persistent store that holds the application state byte read by process and the handlers.
	 */
	ProtectedEEPROM EEPROM;

	public void process(APDU apdu) {
		// State byte: bit 0x01 initialized, 0x02 security settings complete, 0x80 blocked
		byte currentState = this.EEPROM.GetByte(ProtectedEEPROM.AppState);

		if ((currentState & 0x0F) < 0) {
			ISOException.throwIt((short) 0x6500);
		}

		// Clearing bit 0x04 lets a secure messaging class share a case with its plain form. For
		// example, 0x84 & ~0x04 gives 0x80 and 0x04 gives 0x00.
		byte[] buffer = apdu.getBuffer();
		byte cla = (byte) (buffer[ISO7816.OFFSET_CLA] & ~0x04);
		byte ins = buffer[ISO7816.OFFSET_INS];

		if (cla == ISO7816.CLA_ISO7816) {
			switch (ins) {
				case ISO7816.INS_SELECT:
					// currentState & ~0x7F is non-zero exactly when bit 0x80 is set. This is the
					// blocked state set after a blocked PIN, and it is answered with 0x6283.
					if ((currentState & ~0x7F) != 0) {
						ISOException.throwIt((short) 0x6283);
					}

					processSelect(apdu);
					break;
				default:
					ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
					break;
			}

			return;
		} else if (cla == (byte) 0x80) {
			switch (ins) {
				// Secure channel setup commands skip the state check, so a channel can be opened
				// in any state.
				case (byte) 0x50:
					apduInitializeUpdate(apdu);
					break;
				case ISO7816.INS_EXTERNAL_AUTHENTICATE:
					apduExternalAuthenticate(apdu);
					break;
				// VERIFY needs the initialized bit 0x01 and an accepted media interface.
				case (byte) 0x20:
					CheckAppState(currentState, (byte) 0x01);
					CheckMediaInterface();
					apduVerifyPin(apdu);
					break;
				case (byte) 0xAA:
					// Key generation, key reading and certificate request all need bit 0x02, which
					// SET STATUS with P2=0x03 sets.
					CheckAppState(currentState, (byte) 0x02);
					apduGenerateRsaKey(apdu);
					break;
				case (byte) 0xAC:
					CheckAppState(currentState, (byte) 0x02);
					apduGetRsaKey(apdu);
					break;
				case (byte) 0xAE:
					CheckAppState(currentState, (byte) 0x02);
					apduGenerateCertRequest(apdu);
					break;
				// The personalization commands are refused only in the blocked state. Their
				// handlers then check the lower state bits themselves.
				case (byte) 0xDA:
					if ((currentState & ~0x7F) != 0) {
						ISOException.throwIt((short) 0x6283);
					}

					apduPutData(apdu);
					break;
				case (byte) 0xE2:
					if ((currentState & ~0x7F) != 0) {
						ISOException.throwIt((short) 0x6283);
					}

					apduStoreData(apdu);
					break;
				case (byte) 0xF0:
					if ((currentState & ~0x7F) != 0) {
						ISOException.throwIt((short) 0x6283);
					}

					apduSetStatus(apdu);
					break;
				// GET STATUS has no state check, so the state can still be read after the
				// application is blocked.
				case (byte) 0xF2:
					apduGetStatus(apdu);
					break;
				default:
					ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
					break;
			}

			return;
		}

		ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
	}

	/**
	 * Accepts selection by returning true. The FCI reply and secure channel setup happen in
	 * processSelect once the SELECT command reaches process.
	 */
	public boolean select() {
		byte currentState = this.EEPROM.GetByte(ProtectedEEPROM.AppState);
		if ((currentState & 0x00) != 0) {
			if (AppSecureChannel != null) {
				AppSecureChannel.resetSecurity();
				AppSecureChannel = null;
			}
		}

		return true;
	}

	public void deselect() {
		byte currentState = this.EEPROM.GetByte(ProtectedEEPROM.AppState);
		if ((currentState & 0x00) != 0) {
			if (AppSecureChannel != null) {
				AppSecureChannel.resetSecurity();
				AppSecureChannel = null;
			}
		}
	}

	/**
	 * Returns the length of the plain command data. When the security level asks for command
	 * decryption or a MAC, the whole command from CLA (4 header bytes, the Lc byte and the data)
	 * is passed to unwrap. unwrap reports the length of the rebuilt command, so subtracting 5
	 * leaves the data length: a result of 21 gives 16 data bytes. Without those levels, data is
	 * received only when Lc is non-zero, and 0 is returned for an empty body.
	 */
	private final short unwrapIncomingData(APDU apdu) {
		final short securityLevel = (short) AppSecureChannel.getSecurityLevel();
		final byte[] apduBuffer = apdu.getBuffer();
		short length = 0;
		if ((securityLevel & (SecureChannel.C_DECRYPTION | SecureChannel.C_MAC)) != 0) {

			if (apduBuffer[ISO7816.OFFSET_LC] == 0)
				ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

			length = apdu.setIncomingAndReceive();
			length = AppSecureChannel.unwrap(apduBuffer, ISO7816.OFFSET_CLA, (short) (4 + length + 1));
			length -= 4 + 1;
		} else {
			if (apduBuffer[ISO7816.OFFSET_LC] != 0)
				length = apdu.setIncomingAndReceive();
		}

		return length;
	}

	/**
	 * Protects the response only when the security level asks for response encryption or a MAC.
	 * wrap returns the new length, which includes any added MAC, and that is the length sent from
	 * offset.
	 */
	private final short wrapAndSendData(APDU apdu, short offset, short length) {
		final byte[] apduBuffer = apdu.getBuffer();
		short securityLevel = (short) AppSecureChannel.getSecurityLevel();

		short responseLength = 0;
		if ((securityLevel & (SecureChannel.R_ENCRYPTION | SecureChannel.R_MAC)) != 0) {
			responseLength = AppSecureChannel.wrap(apduBuffer, offset, length);
		} else {
			responseLength = length;
		}

		apdu.setOutgoingAndSend(offset, responseLength);

		return responseLength;
	}

	/**
	 * Answers a SELECT of this applet with an FCI. Any other SELECT is refused. It also clears the
	 * session keys and PIN buffer and takes a fresh secure channel reference.
	 */
	void processSelect(APDU apdu) {
		if (selectingApplet() == false) {
			ISOException.throwIt(ISO7816.SW_FUNC_NOT_SUPPORTED);
		}

		ClearVars();


		AppSecureChannel = GPSystem.getSecureChannel();

		apdu.setIncomingAndReceive();
		byte[] buffer = apdu.getBuffer();

		// The AID is written first so its length is known before the headers in front of it are
		// filled in.
		short AIDLength = JCSystem.getAID().getBytes(buffer, (short) (ISO7816.OFFSET_CDATA + 4));
		buffer[ISO7816.OFFSET_CDATA] = FCI_TEMPLATE;
		// For an 8-byte AID the reply is 6F 0C 84 08 <AID> A5 00. 0x0C = 4 + 8 covers the inner
		// bytes, and 2 + 2 + 8 + 2 = 14 bytes are sent.
		buffer[ISO7816.OFFSET_CDATA + 1] = (byte) (4 + AIDLength);
		buffer[ISO7816.OFFSET_CDATA + 2] = AID_Tag;
		buffer[ISO7816.OFFSET_CDATA + 3] = (byte) AIDLength;
		buffer[ISO7816.OFFSET_CDATA + 4 + AIDLength] = Proprietary_Data_Template;
		buffer[ISO7816.OFFSET_CDATA + 4 + AIDLength + 1] = 0;
		apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) (2 + 2 + AIDLength + 2));
	}

	/**
	 * The secure channel handles the command and reports how much response data it left at CDATA.
	 * Nothing is sent when that is 0.
	 */
	void apduInitializeUpdate(APDU apdu) {
		short len = AppSecureChannel.processSecurity(apdu);
		if (len != 0)
			apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
	}

	void apduExternalAuthenticate(APDU apdu) {
		short len = AppSecureChannel.processSecurity(apdu);
		if (len != 0)
			apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
	}

	/**
	 * Returns the raw state byte as a one-byte response. With class 0x84 the data is unwrapped
	 * first, so a command MAC is checked. The response itself is not wrapped.
	 */
	void apduGetStatus(APDU apdu) {
		final byte[] apduBuffer = apdu.getBuffer();

		if (apduBuffer[ISO7816.OFFSET_CLA] == (byte) 0x84) {
			unwrapIncomingData(apdu);
		}


		byte currentState = this.EEPROM.GetByte(ProtectedEEPROM.AppState);
		apduBuffer[ISO7816.OFFSET_CDATA] = currentState;

		apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, (short) 1);
	}

	/**
	 * P1 must be 0x40. P2=0x01 moves state 0 to initialized and needs both PIN groups loaded.
	 * P2=0x03 sets bits 0x01 and 0x02 and needs the generating PINs and the MAC key.
	 * unwrapIncomingData runs after the checks and before any write, so a failed unwrap leaves the
	 * stored state unchanged.
	 */
	void apduSetStatus(APDU apdu) {
		final byte[] apduBuffer = apdu.getBuffer();

		if (apduBuffer[ISO7816.OFFSET_P1] != ((byte) 0x40)) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}

		// Under a command MAC, Lc counts the MAC alone
		if (apduBuffer[ISO7816.OFFSET_LC] != 0 && (AppSecureChannel.getSecurityLevel() & (SecureChannel.C_DECRYPTION | SecureChannel.C_MAC)) == 0) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}

		byte currentReadStateFromEeprom = this.EEPROM.GetByte(ProtectedEEPROM.AppState);

		switch (apduBuffer[ISO7816.OFFSET_P2]) {
			case 0x01:

				// Here state must be exactly 0: not initialized, not ready and not blocked.
				if (currentReadStateFromEeprom != 0)
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

				if (this.PinsForIntializing.IsInitialized() == false || this.PinsForGenerating.IsInitialized() == false) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				}

				unwrapIncomingData(apdu);


				OPSystem.setCardContentState((byte) 0x0f);
				this.EEPROM.SetByte(ProtectedEEPROM.AppState, (byte) (currentReadStateFromEeprom | 0x01));
				break;

			case 0x03:

				if (this.PinsForGenerating.IsInitialized() == false)
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

				if (this.DesMacKey.isInitialized() == false)
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

				unwrapIncomingData(apdu);


				OPSystem.setCardContentState((byte) 0x0f);
				this.EEPROM.SetByte(ProtectedEEPROM.AppState, (byte) (currentReadStateFromEeprom | 0x01 | 0x02));
				break;

			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
				break;
		}
	}

	/**
	 * P1 must be 0 and P2 picks the PIN group. Command bytes are copied into pin until a byte with
	 * high nibble 0xF or 7 bytes. For example, 12 34 5F FF gives pin = 12 34 5F and a length of 3.
	 * This keeps the final 0xF-padded byte of an odd-length PIN, which matches how parsePinBlock
	 * stores PINs.
	 */
	void apduVerifyPin(APDU apdu) {
		final byte[] apduBuffer = apdu.getBuffer();

		if (apduBuffer[ISO7816.OFFSET_P1] != 0) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}

		if (apduBuffer[ISO7816.OFFSET_LC] == 0) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}

		short length = unwrapIncomingData(apdu);
		if (length == 0)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		byte result = PinGroup.PIN_UNKNOWN;
		short currentByteIndex = 0;

		// Pre-filling with 0xFF means the bytes after the copied length hold padding rather than
		// an earlier PIN.
		Util.arrayFillNonAtomic(pin, (short) 0, (short) pin.length, (byte) 0xFF);


		while (currentByteIndex < pin.length && currentByteIndex < length) {
			byte highHalfByte = (byte) ((0x0F) & (apduBuffer[ISO7816.OFFSET_CDATA + currentByteIndex] >> 4));
			if (highHalfByte == 0x0F)
				break;

			pin[currentByteIndex] = apduBuffer[ISO7816.OFFSET_CDATA + currentByteIndex];

			currentByteIndex++;
		}

		switch (apduBuffer[ISO7816.OFFSET_P2]) {
			case ((byte) 0x01):
				result = this.PinsForIntializing.VerifyPin(pin, (short) 0, currentByteIndex);
				break;
			case ((byte) 0x02):

				CheckMediaInterface();
				result = this.PinsForGenerating.VerifyPin(pin, (short) 0, currentByteIndex);
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
				break;
		}

		// Each throwIt leaves the method, so the cases do not fall through. DUPLICATE gives
		// 0x6A84, FAILURE gives 0x6982, and anything not listed gives 0x6500.
		switch (result) {
			case PinGroup.PIN_SUCCESS:
				break;
			case PinGroup.PIN_DUPLICATE:
				ISOException.throwIt(ISO7816.SW_FILE_FULL);
			case PinGroup.PIN_FAILURE:
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			case PinGroup.PIN_BLOCKED:
				// PIN blocked: lock the application
				byte oldState = EEPROM.GetByte(ProtectedEEPROM.AppState);
				// Sets bit 0x80 so that process and CheckAppState refuse later commands with
				// 0x6283.
				OPSystem.setCardContentState((byte) 0x7f);
				this.EEPROM.SetByte(ProtectedEEPROM.AppState, (byte) (oldState | 0x80));
				ISOException.throwIt((short) 0x6283);
			default:
				ISOException.throwIt((short) 0x6500);
				break;
		}
	}

	/**
	 * P1 must be 1. P2 1 or 2 loads a PIN, but only while the low state nibble is 0, that is,
	 * before SET STATUS. P2 0x10 loads the MAC key until bit 0x02 is set. Once bit 0x01 is set, it
	 * also needs the initializing PIN group to be verified.
	 */
	void apduPutData(APDU apdu) {
		final byte[] apduBuffer = apdu.getBuffer();

		if (apduBuffer[ISO7816.OFFSET_P1] != 1) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		}

		if (apduBuffer[ISO7816.OFFSET_LC] == 0) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}

		byte state = EEPROM.GetByte(ProtectedEEPROM.AppState);

		switch (apduBuffer[ISO7816.OFFSET_P2]) {
			case 0x01:
			case 0x02:
				if ((state & 0x0F) != 0) {
					ISOException.throwIt((short) 0x6500);
				}

				unwrapIncomingData(apdu);
				PutPin(apdu);
				break;
			case 0x10:
				if ((state & 0x02) != 0) {
					ISOException.throwIt((short) 0x6500);
				}

				if ((state & 0x01) != 0
						&& PinsForIntializing.IsVerificationCompleted() == false) {
					ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
				}

				unwrapIncomingData(apdu);
				PutMacKey(apdu);
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
				break;
		}
	}

	private void PutPin(APDU apdu) {
		final byte[] apduBuffer = apdu.getBuffer();

		// Lc is read as a signed byte and passed as the PIN length for the group picked by P2.
		short lc = (short) apduBuffer[ISO7816.OFFSET_LC];

		if (lc == 0)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		switch (apduBuffer[ISO7816.OFFSET_P2]) {
			case 0x01:
				PinsForIntializing.AddPin(apduBuffer, ISO7816.OFFSET_CDATA, lc);
				break;
			case 0x02:
				PinsForGenerating.AddPin(apduBuffer, ISO7816.OFFSET_CDATA, lc);
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
				break;
		}
	}

	private void PutMacKey(APDU apdu) {
		final byte[] apduBuffer = apdu.getBuffer();

		short lc = (short) apduBuffer[ISO7816.OFFSET_LC];

		// Lc must equal 16, the number of bytes setKey reads for a double-length DES key.
		if (lc != DES2_LENGTH)
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		switch (apduBuffer[ISO7816.OFFSET_P2]) {
			case (byte) 0x10:
				this.DesMacKey.setKey(apduBuffer, ISO7816.OFFSET_CDATA);
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
				break;
		}
	}

	/**
	 * Reads a chain of DGI entries, each made of a 2-byte DGI, a 1-byte length and the data. For
	 * example, 01 01 06 followed by 6 bytes gives a data length of 6, and offset moves on by 9.
	 * Each recognized DGI has a fixed data length. Unknown DGIs give 0x9301, and entries already
	 * processed stay stored.
	 */
	private void apduStoreData(APDU apdu) {
		short decryptedDataLength = unwrapIncomingData(apdu);

		final byte[] buffer = apdu.getBuffer();
		short offset = ISO7816.OFFSET_CDATA;
		short currentDgLength = decryptedDataLength;

		final short nextDgHeaderLength = 3;
		final short dt012Length = 0x06;
		final short dt013Length = 0x02;
		final short dt014Length = 0x10;

		short DGDataLength;
		short DGLength;
		short DGI;

		while (currentDgLength > 0) {
			DGDataLength = retrieveNextDG(buffer, offset, currentDgLength);
			DGLength = (short) (nextDgHeaderLength + DGDataLength);
			DGI = Util.getShort(buffer, offset);

			switch (DGI) {
				case ((short) (0x01 << 8 | 0x01)):
					if (DGDataLength != dt012Length) {
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					}

					Util.arrayCopyNonAtomic(buffer, (short) (offset + 2 + 1), this.PAN, (short) 0, DGDataLength);
					break;
				// DGI 8000 carries the MAC key encrypted under the secure channel. decryptData
				// works in place, and setKey then reads the 16 clear bytes.
				case ((short) (0x80 << 8 | 0x00)):
					if (DGDataLength != dt014Length) {
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					}

					AppSecureChannel.decryptData(buffer, (short) (offset + 2 + 1), DGDataLength);
					this.DesMacKey.setKey(buffer, (short) (offset + 2 + 1));
					break;
				// The PAN (DGI 0101) must already be stored before this pair when the PIN block
				// uses format 0 or 3, because those formats XOR with it.
				case ((short) (0x90 << 8 | 0x10)):
					if (DGDataLength != dt013Length) {
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					}

					// PIN usage type, followed by the encrypted PIN block in DGI 8010
					byte loadedPinUseType = buffer[(short) (offset + 2 + 1)];
					// Steps past the 9010 entry by hand so the next entry, which must be 8010, can
					// be read. The common step at the end of the loop then skips the 8010 entry.
					currentDgLength -= DGLength;
					offset += DGLength;

					DGDataLength = retrieveNextDG(buffer, offset, currentDgLength);
					DGLength = (short) (nextDgHeaderLength + DGDataLength);
					DGI = Util.getShort(buffer, offset);

					if (DGI != (short) 0x8010) {
						ISOException.throwIt(ISO7816.SW_WRONG_DATA);
					}

					this.AppSecureChannel.decryptData(buffer, (short) (offset + 2 + 1), DGDataLength);

					short pinByteLen = parsePinBlock(buffer, (short) (offset + 2 + 1));
					// Converts the digit count to bytes, rounding up: 5 digits give 5/2 + 5%2 = 3
					// bytes.
					pinByteLen = (short) (pinByteLen / 2 + pinByteLen % 2);

					switch (loadedPinUseType) {
						case 1:
							this.PinsForIntializing.AddPin(this.pin, (short) 0, pinByteLen);
							break;
						case 2:
							this.PinsForGenerating.AddPin(this.pin, (short) 0, pinByteLen);
							break;
						default:
							ISOException.throwIt(ISO7816.SW_WRONG_DATA);
							break;
					}
					break;
				default:
					ISOException.throwIt((short) 0x9301);
					break;
			}

			currentDgLength -= DGLength;
			offset += DGLength;
		}
	}

	/**
	 * Returns the entry's data length from its unsigned length byte (0 to 255). It needs at least
	 * 3 header bytes plus that data in what remains. For example, 10 bytes left with a length byte
	 * of 0x10 needs 19, so 0x6A80 is returned.
	 */
	private short retrieveNextDG(byte[] buffer, short offset, short currentDgLength) {
		final short nextDgHeaderLength = 3;

		if (currentDgLength < nextDgHeaderLength)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);

		short DGDataLength = (short) (0xFF & (short) buffer[(short) (offset + 2)]);

		if (currentDgLength < (short) (nextDgHeaderLength + DGDataLength))
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);

		return DGDataLength;
	}

	/**
	 * Byte 0 of the block holds the format in its high nibble and the PIN digit count in its low
	 * nibble. The next 7 bytes are copied into pin. For formats 0 and 3, bytes 1 to 6 of pin are
	 * first XORed with the PAN. Each nibble is copied before it is checked, because
	 * VerifyPinNibble reads pin.
	 */
	private short parsePinBlock(byte[] buffer, short offset) {
		final byte ISO_0_PAD = 15;
		final byte ISO_1_PAD_MIN = 0;
		final byte ISO_1_PAD_MAX = 15;
		final byte ISO_2_PAD = 15;
		final byte ISO_3_PAD_MIN = 10;
		final byte ISO_3_PAD_MAX = 15;

		byte pinBlockFormat = (byte) (0xF & (byte) (buffer[offset] >> 4));
		byte pinByteLen = (byte) (0xF & buffer[offset]);

		switch (pinBlockFormat) {
			case 0:
				this.pin[0] = buffer[(short) (offset + 1)];
				for (short i = 1; i < 7; i++) {
					this.pin[i] = (byte) (buffer[(short) (offset + 1 + i)] ^ this.PAN[i - 1]);

					VerifyPinNibble((byte) (i * 2), ISO_0_PAD, ISO_0_PAD, pinByteLen);
					VerifyPinNibble((byte) (i * 2 + 1), ISO_0_PAD, ISO_0_PAD, pinByteLen);
				}
				break;
			case 1:
				// Formats 1, 2 and 3 accept 4 to 12 digits.
				if (pinByteLen < 4 || pinByteLen > 12) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}

				for (short i = 0; i < 7; i++) {
					this.pin[i] = buffer[(short) (offset + 1 + i)];

					VerifyPinNibble((byte) (i * 2), ISO_1_PAD_MIN, ISO_1_PAD_MAX, pinByteLen);
					VerifyPinNibble((byte) (i * 2 + 1), ISO_1_PAD_MIN, ISO_1_PAD_MAX, pinByteLen);
				}
				break;
			case 2:
				if (pinByteLen < 4 || pinByteLen > 12) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}

				for (short i = 0; i < 7; i++) {
					this.pin[i] = buffer[(short) (offset + 1 + i)];

					VerifyPinNibble((byte) (i * 2), ISO_2_PAD, ISO_2_PAD, pinByteLen);
					VerifyPinNibble((byte) (i * 2 + 1), ISO_2_PAD, ISO_2_PAD, pinByteLen);
				}
				break;
			case 3:
				if (pinByteLen < 4 || pinByteLen > 12) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}

				this.pin[0] = buffer[(short) (offset + 1)];
				for (short i = 1; i < 7; i++) {
					this.pin[i] = (byte) (buffer[(short) (offset + 1 + i)] ^ this.PAN[i - 1]);

					VerifyPinNibble((byte) (i * 2), ISO_3_PAD_MIN, ISO_3_PAD_MAX, pinByteLen);
					VerifyPinNibble((byte) (i * 2 + 1), ISO_3_PAD_MIN, ISO_3_PAD_MAX, pinByteLen);
				}
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				break;
		}

		// An odd digit count sets the low nibble of the last PIN byte to 0xF. For 5 digits, pin[2]
		// |= 0x0F, matching the byte that VERIFY keeps, for example 5F.
		if (pinByteLen % 2 > 0) {
			this.pin[(short) (pinByteLen / 2)] |= 0x0F;
		}

		return pinByteLen;
	}

	/**
	 * An even index reads the high nibble of pin[index/2] and an odd index reads the low nibble.
	 * Nibbles below pinLength must be digits 0 to 9, and the rest must lie in the padding range.
	 * For example, with 4 digits in format 2, nibble 5 must be 0xF.
	 */
	private void VerifyPinNibble(byte nibbleIndex, byte paddingMinPermissibleValue, byte paddingMaxPermissibleValue, byte pinLength) {
		short bitShiftForHalfByte = (short) ((nibbleIndex % 2) == 0 ? 4 : 0);

		byte currentNibble = (byte) (0x0F & (byte) (this.pin[(short) (nibbleIndex / 2)] >> bitShiftForHalfByte));

		if (pinLength > nibbleIndex) {
			if (currentNibble > 0x09) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		} else {
			if (currentNibble < paddingMinPermissibleValue || currentNibble > paddingMaxPermissibleValue) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		}
	}

	/**
	 * Needs a verified generating PIN. Data is received before P1 is read, so the ciphertext
	 * chunks for P1=2 are captured. P1=1 makes the session pair. P1=2 makes the POS pair and needs
	 * the session private key first. The response holds the 2-byte lengths built by the helper.
	 */
	private void apduGenerateRsaKey(APDU apdu) {
		if (this.PinsForGenerating.IsVerificationCompleted() == false) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		short dataLen = unwrapIncomingData(apdu);
		final byte[] buffer = apdu.getBuffer();
		short len = 0;

		switch (buffer[ISO7816.OFFSET_P1]) {
			case 1:
				len = GenerateSessionRsaKey(apdu);
				break;
			case 2:
				if (this.SessionRsaPair.getPrivate().isInitialized() == false) {
					ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
				}

				len = GeneratePosRsaKey(apdu, dataLen);
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}

		wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, len);
	}

	/**
	 * Generates the session pair and returns only three 2-byte lengths (modulus, public exponent
	 * and private exponent), 6 bytes in all. For example, a 256-byte modulus gives 01 00. The key
	 * bytes themselves are read with GET RSA KEY.
	 */
	private short GenerateSessionRsaKey(APDU apdu) {
		final byte[] buffer = apdu.getBuffer();
		this.SessionRsaPair.genKeyPair();

		RSAPublicKey publicKey = (RSAPublicKey) this.SessionRsaPair.getPublic();
		RSAPrivateKey privateKey = (RSAPrivateKey) this.SessionRsaPair.getPrivate();

		short offset = 0;

		Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), publicKey.getModulus(this.rsaKeyBuffer, (short) 0));

		offset += 2;

		Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), publicKey.getExponent(rsaKeyBuffer, (short) 0));

		offset += 2;

		Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), privateKey.getExponent(rsaKeyBuffer, (short) 0));

		offset += 2;

		return offset;
	}

	/**
	 * Each call appends its data to SessionDesKeyBuffer. P2=0 only collects data and sends no
	 * length fields. P2=1 needs the collected total to equal the key size in bytes, 2048/8 = 256.
	 * It then decrypts it with the session private key into a 16-byte session DES key and
	 * generates the POS pair.
	 */
	private short GeneratePosRsaKey(APDU apdu, short incomingDataLen) {
		short offset = 0;
		final byte[] buffer = apdu.getBuffer();

		if (incomingDataLen > 0) {
			Util.arrayCopyNonAtomic(buffer, (short) ISO7816.OFFSET_CDATA, this.SessionDesKeyBuffer, this.SessionDesKeyBufferCurrentOffset[0], incomingDataLen);
			this.SessionDesKeyBufferCurrentOffset[0] += incomingDataLen;
		}

		switch (buffer[ISO7816.OFFSET_P2]) {
			case 0:
				break;
			case 1:
				RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) this.SessionRsaPair.getPrivate();

				if (this.SessionDesKeyBufferCurrentOffset[0] != rsaPrivateKey.getSize() / 8) {
					ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
				}

				this.RsaCipherPkcs.init(rsaPrivateKey, Cipher.MODE_DECRYPT);

				short len = 0;
				try {
					len = this.RsaCipherPkcs.doFinal(this.SessionDesKeyBuffer, (short) 0, this.SessionDesKeyBufferCurrentOffset[0], this.workingBuffer, (short) 0);
				} catch (CryptoException exception) {
					// The status is 0x6F00 plus the CryptoException reason, so reason 1 gives
					// 0x6F01.
					ISOException.throwIt((short) (ISO7816.SW_UNKNOWN + exception.getReason()));
				}

				if (len != DES2_LENGTH) {
					ISOException.throwIt(ISO7816.SW_DATA_INVALID);
				}

				try {
					this.SessionDesKey.setKey(this.workingBuffer, (short) 0);
				} catch (Exception exception) {
					ISOException.throwIt(ISO7816.SW_FILE_INVALID);
				}

				this.PosRsaPair.genKeyPair();

				RSAPublicKey publicKey = (RSAPublicKey) this.PosRsaPair.getPublic();

				Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), publicKey.getModulus(this.rsaKeyBuffer, (short) 0));
				offset += 2;

				Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), publicKey.getExponent(this.rsaKeyBuffer, (short) 0));
				offset += 2;

				this.DesCipherECB.init(this.SessionDesKey, Cipher.MODE_ENCRYPT);
				RSAPrivateKey privateKey = (RSAPrivateKey) this.PosRsaPair.getPrivate();
				// The POS private exponent is encrypted with the session DES key in ECB mode
				// without padding, and only that encrypted copy is kept in workingBuffer. The
				// finally block clears the private key even when encryption fails.
				len = privateKey.getExponent(this.rsaKeyBuffer, (short) 0);
				try {
					this.workingBufferLength[0] = this.DesCipherECB.doFinal(this.rsaKeyBuffer, (short) 0, len, this.workingBuffer, (short) 0);
				} catch (CryptoException exception) {
					ISOException.throwIt((short) (ISO7816.SW_UNKNOWN + exception.getReason()));
				} finally {
					privateKey.clearKey();
				}

				// The third length is the exponent's byte count. Without padding, ECB gives
				// ciphertext of the same length, which is stored in workingBufferLength[0].
				Util.setShort(buffer, (short) (ISO7816.OFFSET_CDATA + offset), len);
				offset += 2;

				break;

			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
				break;
		}

		return offset;
	}

	/**
	 * Returns part of a key value. The 4 data bytes give a 2-byte offset and a 2-byte length. P1
	 * picks the session (1) or POS (2) pair. P2 picks the modulus (0), the public exponent (1) or,
	 * for the POS pair only, the encrypted private exponent (2). For example, a 256-byte modulus
	 * is read as offset 0 length 128, then offset 128 length 128. 128 + 128 = 256 does not exceed
	 * keyLen.
	 */
	private void apduGetRsaKey(APDU apdu) {
		if (this.PinsForGenerating.IsVerificationCompleted() == false) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		short dataLen = unwrapIncomingData(apdu);
		final byte[] buffer = apdu.getBuffer();

		if (dataLen != 4) {
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
		}

		byte keyUsage = buffer[ISO7816.OFFSET_P1];
		byte requestedData = buffer[ISO7816.OFFSET_P2];

		KeyPair pair = null;
		switch (keyUsage) {
			case 0x01:
				pair = this.SessionRsaPair;
				break;
			case 0x02:
				pair = this.PosRsaPair;
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
		}

		byte[] key = null;
		short keyLen = 0;
		RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();

		switch (requestedData) {
			case 0:
				if (publicKey.isInitialized() == false)
					ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

				// The modulus and exponent are copied again from the key object into rsaKeyBuffer
				// on each call, so earlier contents do not matter.
				keyLen = publicKey.getModulus(this.rsaKeyBuffer, (short) 0);
				key = this.rsaKeyBuffer;
				break;
			case 1:
				if (publicKey.isInitialized() == false)
					ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

				keyLen = publicKey.getExponent(this.rsaKeyBuffer, (short) 0);
				key = this.rsaKeyBuffer;
				break;
			case 2:
				if (buffer[ISO7816.OFFSET_P1] != 2)
					ISOException.throwIt(ISO7816.SW_WRONG_P1P2);

				if (this.workingBufferLength[0] == 0)
					ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);

				keyLen = this.workingBufferLength[0];
				key = this.workingBuffer;
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
				break;
		}

		short outputOffset = Util.getShort(buffer, ISO7816.OFFSET_CDATA);
		short outputLength = Util.getShort(buffer, (short) (ISO7816.OFFSET_CDATA + 2));

		// Keeps one response within 255 bytes and the window within the value.
		if (outputLength > 255 || (short) (outputOffset + outputLength) > keyLen)
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);

		Util.arrayCopyNonAtomic(key, outputOffset, buffer, ISO7816.OFFSET_CDATA, outputLength);

		wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, outputLength);
	}

	/**
	 * Needs a verified generating PIN and a loaded MAC key. Request data is appended after the
	 * first 256 bytes of workingBuffer, so the encrypted exponent stays intact. P2=1 puts 4 CPLC
	 * bytes at the front, pads the total to a multiple of 8, and signs it with DES MAC8.
	 */
	private void apduGenerateCertRequest(APDU apdu) {
		if (this.PinsForGenerating.IsVerificationCompleted() == false) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}

		if (this.DesMacKey.isInitialized() == false) {
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		}

		final byte[] buffer = apdu.getBuffer();

		short dataLen = unwrapIncomingData(apdu);

		if (dataLen > 0) {
			Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, this.workingBuffer, (short) (RSA_LENGTH + this.workingBufferLength[1]), dataLen);
			this.workingBufferLength[1] += dataLen;
		}

		switch (buffer[ISO7816.OFFSET_P2]) {
			case 0:
				break;
			case 1:

				// Reads CPLC_LENGTH bytes of CPLC data, starting at CPLC offset 12, into the APDU
				// buffer at CDATA.
				OPSystem.getCPLCData(apdu, ISO7816.OFFSET_CDATA, (short) 12, CPLC_LENGTH);

				// Moves the collected data 4 bytes up. Util copies between overlapping parts of
				// the same array as if through a temporary array, so no bytes are lost.
				Util.arrayCopyNonAtomic(this.workingBuffer, RSA_LENGTH, this.workingBuffer, (short) (RSA_LENGTH + CPLC_LENGTH), this.workingBufferLength[1]);
				this.workingBufferLength[1] += CPLC_LENGTH;
				Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, this.workingBuffer, RSA_LENGTH, CPLC_LENGTH);

				// The subtraction binds before the mask: 41 bytes give (8 - 1) & 7 = 7 pad bytes,
				// making 48, while 40 bytes give (8 - 0) & 7 = 0.
				byte paddingLength = (byte) (8 - (this.workingBufferLength[1] & 7) & 7);
				if (paddingLength != 0) {
					Util.arrayFillNonAtomic(this.workingBuffer, (short) (RSA_LENGTH + this.workingBufferLength[1]), paddingLength, (byte) 0x00);
					this.workingBufferLength[1] += paddingLength;
				}

				// Response: 8-byte MAC followed by the CPLC bytes
				Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, buffer, (short) (ISO7816.OFFSET_CDATA + DES2_LENGTH / 2), CPLC_LENGTH);

				this.DesMac.init(this.DesMacKey, Signature.MODE_SIGN);
				try {
					this.DesMac.sign(this.workingBuffer, RSA_LENGTH, this.workingBufferLength[1], buffer, ISO7816.OFFSET_CDATA);
				} catch (CryptoException e) {
					ISOException.throwIt((short) (ISO7816.SW_UNKNOWN + e.getReason()));
				}

				wrapAndSendData(apdu, ISO7816.OFFSET_CDATA, (short) (CPLC_LENGTH + 8));
				break;

			default:
				ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
				break;
		}
	}

	/**
	 * Runs on each SELECT. It clears both RSA pairs and the session DES key and refills pin with
	 * 0xFF. The MAC key, PAN and PIN groups are left as they are.
	 */
	private void ClearVars() {
		this.PosRsaPair.getPrivate().clearKey();
		this.PosRsaPair.getPublic().clearKey();
		this.SessionRsaPair.getPrivate().clearKey();
		this.SessionRsaPair.getPublic().clearKey();

		this.SessionDesKey.clearKey();

		Util.arrayFillNonAtomic(this.pin, (short) 0, (short) this.pin.length, (byte) 0xFF);
	}

	private void CheckMediaInterface() {
		// Masking with 0xfff0 and narrowing to a byte keeps bits 4 to 7 of the protocol value. For
		// example, 0x91 gives 0x90 and is refused.
		byte mediaType = (byte) (APDU.getProtocol() & (short) 0xfff0);

		// Only the default media and media type 0xA0 are accepted
		if ((byte) 0x00 != mediaType &&
				(byte) 0xa0 != mediaType) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
	}

	/**
	 * The blocked bit is checked before the required bit. State 0x83 gives 0x6283, and state 0x01
	 * with required 0x02 gives 0x6500.
	 */
	private void CheckAppState(byte state, byte appRequiredState) {
		if ((state & ~0x7F) != 0) {
			ISOException.throwIt((short) 0x6283);
		}

		if ((state & appRequiredState) == 0) {
			ISOException.throwIt((short) 0x6500);
		}
	}
}
