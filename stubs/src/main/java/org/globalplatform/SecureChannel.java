/*
 * Stand-in for the card-side GlobalPlatform API interface org.globalplatform.SecureChannel,
 * which a real card's runtime provides and jcardsim does not. Members as KeyInjectionApplet calls them.
 */
package org.globalplatform;

import javacard.framework.APDU;
import javacard.framework.Shareable;

public interface SecureChannel extends Shareable {
	byte NO_SECURITY_LEVEL = (byte) 0x00;
	byte C_MAC = (byte) 0x01;
	byte C_DECRYPTION = (byte) 0x02;
	byte R_MAC = (byte) 0x10;
	byte R_ENCRYPTION = (byte) 0x20;
	byte AUTHENTICATED = (byte) 0x80;

	byte getSecurityLevel();

	short processSecurity(APDU apdu);

	short wrap(byte[] buffer, short offset, short length);

	short unwrap(byte[] buffer, short offset, short length);

	short decryptData(byte[] buffer, short offset, short length);

	void resetSecurity();
}
