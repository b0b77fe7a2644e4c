/*
 * Registers the error descriptions for response code RZ, covering verification and key problems,
 * in the inherited map.
 */
package galtatra.etp.common.crypto.payshield9000;

class RZ extends SpecificError {

	@Override
	protected void fill() {
		map.put("01", "Card security code verification failure");
		map.put("10", "CSCK parity error");
		map.put("27", "CSCK not double length");
		map.put("68", "Command disabled or a standard error code");
	}
}
