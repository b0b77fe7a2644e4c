package galtatra.etp.rkl.kis.applet;

import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

/**
 * Each stored byte is mirrored in CS by its bitwise inverse, e.g. 0x00 with 0xFF. Every read and
 * write checks the pair first and throws 0x6500 on mismatch.
 */
public final class ProtectedEEPROM {
	static final short AppState = (short) 0x0000;

	/**
	 * Offset plus length of every access must stay within STORAGE_SIZE.
	 */
	private static final short STORAGE_SIZE = (short) 0x0001;
	private byte[] Storage;   // EEPROM
	private byte[] CS;        // EEPROM
	private byte[] tempCS;  // RAM

	ProtectedEEPROM() {
		tempCS = JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_DESELECT);
		tempCS[0] = (byte) 0;

		// store state
		Storage = new byte[STORAGE_SIZE];
		CS = new byte[STORAGE_SIZE];
		Storage[0] = (byte) 0;
		// Writes the inverse so that the first check passes.
		SetCS((short) 0, STORAGE_SIZE);
	}

	private final void SetCS(short OffsetStorage, short Len) {
		Util.arrayCopyNonAtomic(tempCS, (short) 0, tempCS, (short) 1, (short) 1);
		for (short i = 0; i < Len; i++) {
			// CS is the inversion of Storage
			CS[(short) (OffsetStorage + i)] = (byte) (~Storage[(short) (OffsetStorage + i)]);
		}
	}

	final void Verify(short OffsetStorage, short Len) {
		for (short i = 0; i < Len; i++) {
			// background verification. Check inversion of Storage ?= CS
			if ((byte) (~Storage[(short) (OffsetStorage + i)]) != CS[(short) (OffsetStorage + i)]) {
				ISOException.throwIt((short) 0x6500);// reserved for memory failure
			}
		}
	}

	final void SetByte(short OffsetStorage, byte NewValue) {

		// Checking before writing stops a corrupted byte from being overwritten together with a
		// freshly matching CS.
		Verify(OffsetStorage, (short) 1);//  TODO: Remove to reduce overheads

		// The value and its inverse are written in one transaction, so a tear cannot leave them
		// unequal.
		JCSystem.beginTransaction();
		Storage[OffsetStorage] = NewValue;
		SetCS(OffsetStorage, (short) 1);
		JCSystem.commitTransaction();
	}

	final byte GetByte(short OffsetStorage) {

		Verify(OffsetStorage, (short) 1); //  TODO: Remove to reduce overheads

		return Storage[OffsetStorage];
	}

	final void SetShort(short OffsetStorage, short NewValue) {

		Verify(OffsetStorage, (short) 2);//  TODO: Remove to reduce overheads

		JCSystem.beginTransaction();
		Util.setShort(Storage, OffsetStorage, NewValue);
		SetCS(OffsetStorage, (short) 2);
		JCSystem.commitTransaction();
	}

	final short GetShort(short OffsetStorage) {

		Verify(OffsetStorage, (short) 2);//  TODO: Remove to reduce overheads

		return Util.getShort(Storage, OffsetStorage);
	}

	final void GetArray(short OffsetStorage, byte[] Array, short Offset, short Len) {

		Verify(OffsetStorage, Len);//  TODO: Remove to reduce overheads

		Util.arrayCopyNonAtomic(Storage, OffsetStorage, Array, Offset, Len);
	}

	final void SetArray(short OffsetStorage, byte[] Array, short Offset, short Len) {
		Verify(OffsetStorage, Len);//  TODO: Remove to reduce overheads
		JCSystem.beginTransaction();
		Util.arrayCopy(Array, Offset, Storage, OffsetStorage, Len);
		SetCS(OffsetStorage, Len);
		JCSystem.commitTransaction();
	}
}
