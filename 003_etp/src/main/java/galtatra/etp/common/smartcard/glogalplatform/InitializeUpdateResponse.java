/*
 * Splits the fixed 28-byte INITIALIZE UPDATE response into public fields and formats them as text.
 */
package galtatra.etp.common.smartcard.glogalplatform;

import galtatra.etp.common.Util;
import galtatra.etp.common.smartcard.SmartCardException;

/**
 * Parser class for INITIALIZE UPDATE response
 */
public class InitializeUpdateResponse {

	/**
	 * Arrays are sized up front and filled in place by the constructor.
	 */
	public byte[] KDD = new byte[10];
	public byte KeyVersion;
	public byte SCP;
	public byte[] SequenceCounter = new byte[2];
	public byte[] CardChallenge = new byte[6];
	public byte[] CardCryptogramm = new byte[8];
	/**
	 * Sum of the field sizes: 10 + 1 + 1 + 2 + 6 + 8 = 28.
	 */
	public static final byte LENGTH = 28;
	
	public InitializeUpdateResponse(byte[] buffer, int offset) throws SmartCardException{
		// Only the end is checked. With offset 2 the buffer needs at least 30 bytes, and a
		// negative offset fails inside System.arraycopy.
		if(buffer.length < offset + LENGTH)
			throw new SmartCardException("InitializeUpdata Response could not be parsed because of insufficient buffer length");
		
		int pos = offset;
		System.arraycopy(buffer, pos, KDD, 0, 10);
		pos += 10;
		KeyVersion = buffer[pos++];
		SCP = buffer[pos++];
		System.arraycopy(buffer, pos, SequenceCounter, 0, 2);
		pos += 2;
		System.arraycopy(buffer, pos, CardChallenge, 0, 6);
		pos += 6;
		System.arraycopy(buffer, pos, CardCryptogramm, 0, 8);
	}
	
	@Override
	public String toString(){
		String result = "INITIALIZE UPDATE response:\n";
		result += "KDD: " + Util.byteArrayToHexString(KDD) + "\n";
		// %d prints the byte as signed, so 0x80 shows as -128.
		result += "Key ver.: " + String.format("%d", KeyVersion) + "\n";
		result += "SCP     : " + String.format("%d", SCP) + "\n";
		result += "Seq cnt.: " + Util.byteArrayToHexString(SequenceCounter) + "\n";
		result += "Card challenge: " + Util.byteArrayToHexString(CardChallenge) + "\n";
		result += "Card cryptogram: " + Util.byteArrayToHexString(CardCryptogramm) + "\n";
		return result;
	}
}
