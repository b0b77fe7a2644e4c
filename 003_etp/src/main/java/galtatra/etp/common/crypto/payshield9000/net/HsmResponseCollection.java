/*
 * Holds one response slot per command of a batch, indexed as in the request.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;

public class HsmResponseCollection {
	public HsmResponseCollection(int numberOfResponses) {
		responses = new HsmResponseData[numberOfResponses];
	}
	public boolean NeedMoreResponses() {
		// Null slots are skipped, so an unfilled slot never keeps the exchange waiting.
		for (HsmResponseData r : responses) {
			if (r != null && r.NeedMoreResponses())
				return true;
		}
		return false;
	}

	public void AddResponse(int idx, HsmResponseData response) {
		responses[idx] = response;
	}
	
	public void AddResponseData(String header, byte[] data) throws PayShield9000Exception {
		for (HsmResponseData e : responses) {
			// An answer goes to the first slot whose hex header matches, and one matching no slot
			// is dropped. Every slot must be set first, because a null slot would throw here.
			if (e.header.equals(header)) {
				e.AddResponse(data);
				break;
			}
		}
	}
	
	public HsmResponseData[] responses = null;
}
