/*
 * Tracks the answers received for one command of a batch, keyed by its hex header. The number
 * expected comes from the command code: two for A2 and one for any other. Each stored answer is a
 * pair of its 2-character error code and the hex form of the whole answer.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import galtatra.etp.common.Pair;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;

import java.util.ArrayList;
import java.util.List;

public class HsmResponseData {
	public HsmResponseData(String header, String commandCode) {
		this.header = header;
		this.commandCode = commandCode;
		numberOfResponsesToReceive = getNumberOfPossibleCommandResponses(commandCode);
		responses = new ArrayList<Pair<String, String>>(numberOfResponsesToReceive);
		numberOfResponsesReceived = 0;
	}
	
	public void AddResponse(byte[] data) throws PayShield9000Exception {
		// The error code sits right after the command code; for an answer starting A100, the error
		// is "00".
		String error = new String(data, commandCode.length(), errorCodeLength);
		if ( data[0] != commandCode.getBytes()[0] ) {
			numberOfResponsesToReceive = 0;
			throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Command code is wrong");
		}
		responses.add(new Pair<String, String>(error, Util.byteArrayToHexString(data)));
		numberOfResponsesReceived++;
		numberOfResponsesToReceive--;
		byte errorCode = Util.hexStringToByteArray(error)[0];
		// A non-zero error ends the slot even when more answers were expected.
		if ( errorCode!=0 ) {
			numberOfResponsesToReceive = 0;
		}
	}
	
	public boolean NeedMoreResponses() {
		return numberOfResponsesToReceive > 0;
	}
	
	/**
	 * Number of responses expected for the given command code.
	 * */
	private static int getNumberOfPossibleCommandResponses(String commandCode) {
		if ( commandCode.equalsIgnoreCase("A2") ) {
			return 2;
		}
		return 1;
	}
	
	public String header;
	public String commandCode;
	public int numberOfResponsesToReceive;
	public List<Pair<String, String>> responses;
	public int numberOfResponsesReceived;
	public static final int errorCodeLength = 2; 
}
