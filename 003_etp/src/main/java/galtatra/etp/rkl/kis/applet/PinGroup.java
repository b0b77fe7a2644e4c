/*
 * Keeps up to ten PIN values for a Java Card applet and tracks which of them have been presented
 * in the current card session. AddPin stores a value that is not already held and marks it
 * verified. VerifyPin compares a candidate with each stored PIN, marks the match, and keeps one
 * wrong-attempt counter that blocks further checks after three misses. The group counts as
 * initialized once two or more PINs are stored, and verification is complete once every stored
 * PIN's flag is set.
 */
package galtatra.etp.rkl.kis.applet;

import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public final class PinGroup {
	static final byte PIN_UNKNOWN = (byte) -1;
	static final byte PIN_SUCCESS = (byte) 0;
	static final byte PIN_FAILURE = (byte) 1;
	static final byte PIN_DUPLICATE = (byte) 2;
	static final byte PIN_BLOCKED = (byte) 15;

	static final byte MIN_PIN_COUNTER = (byte) 2;
	static final byte MAX_PIN_COUNTER = (byte) 10;
	private byte savedPins = (byte) 0;
	private Pin[] pins;
	/**
	 * Index i matches pins[i]; the array is transient and cleared on deselect, so each selection
	 * starts with every flag false.
	 */
	private boolean[] verifiedPins;

	static final byte MAX_WRONG_PIN_ATTEMPS = (byte) 3;
	private byte wrongPinAttemptsCounter = (byte) 0;

	PinGroup() {
		pins = new Pin[MAX_PIN_COUNTER];
		verifiedPins = JCSystem.makeTransientBooleanArray(MAX_PIN_COUNTER, JCSystem.CLEAR_ON_DESELECT);
	}

	boolean IsInitialized() {
		if (savedPins >= MIN_PIN_COUNTER) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no saved PINs the loop does not run and the result is true.
	 */
	boolean IsVerificationCompleted() {
		for (byte i = (byte) 0; i < savedPins; i++) {
			if (!verifiedPins[i]) {
				return false;
			}
		}
		return true;
	}

	void AddPin(byte[] newPin, short offset, short length) {
		if (savedPins >= MAX_PIN_COUNTER) {
			ISOException.throwIt((short) 0x6A84);
		}
		// Verify also fails on a length mismatch, so only an identical value of the same length
		// counts as a duplicate.
		for (byte i = (byte) 0; i < savedPins; i++) {
			if (pins[i].Verify(newPin, offset, length)) {
				ISOException.throwIt((short) 0x6A80);  // TODO: Throw exception or return duplication code?
			}
		}

		// The slot and savedPins are committed together, so an interrupted write cannot leave
		// savedPins counting an empty slot.
		JCSystem.beginTransaction();
		pins[savedPins] = new Pin(newPin, offset, length);
		verifiedPins[savedPins] = true;
		savedPins++;
		JCSystem.commitTransaction();
	}

	byte VerifyPin(byte[] pinToVerify, short offset, short length) {
		if (!IsInitialized()) {
			ISOException.throwIt((short) 0x6A82);
		}
		if (wrongPinAttemptsCounter >= MAX_WRONG_PIN_ATTEMPS) {
			return PIN_BLOCKED;
		}
		byte previousAttempts = wrongPinAttemptsCounter;
		wrongPinAttemptsCounter++;
		for (byte i = (byte) 0; i < savedPins; i++) {
			if (pins[i].Verify(pinToVerify, offset, length)) {
				if (verifiedPins[i]) {
					// Presenting a PIN already verified this session restores the old count, so it
					// costs no attempt.
					wrongPinAttemptsCounter = previousAttempts;
					return PIN_DUPLICATE;
				} else {
					wrongPinAttemptsCounter = 0;
					verifiedPins[i] = true;
					return PIN_SUCCESS;
				}
			}
		}
		if (wrongPinAttemptsCounter >= MAX_WRONG_PIN_ATTEMPS) {
			return PIN_BLOCKED;
		}
		return PIN_FAILURE;
	}

	private final class Pin {
		private byte[] pin;

		Pin(byte[] pinValue, short offset, short length) {
			pin = new byte[length];
			Util.arrayCopy(pinValue, offset, pin, (short) 0, length);
		}

		/**
		 * Every byte is XORed and ORed into diff with no early exit, so the loop length does not
		 * depend on where a mismatch lies.
		 */
		boolean Verify(byte[] pinToVerify, short offset, short length) {
			if (pin.length != length) {
				return false;
			}
			byte diff = (byte) 0;
			for (short i = (short) 0; i < length; i++) {
				diff |= (byte) (pinToVerify[(short) (offset + i)] ^ pin[i]);
			}
			return diff == (byte) 0;
		}
	}
}
