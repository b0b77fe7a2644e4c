package galtatra.etp.common.smartcard.glogalplatform;

/**
 * Parser class for Global Platform Card Key Information
 */
public class GpCardKeysInfo {

	/**
	 * The data argument is not read, and the object holds no state.
	 */
	public GpCardKeysInfo(byte[] data) {
		
	}
}
