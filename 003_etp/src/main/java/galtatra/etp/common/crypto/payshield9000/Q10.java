/*
 * Registers the error descriptions that getMessage consults for response code Q10 in the inherited
 * map.
 */
package galtatra.etp.common.crypto.payshield9000;

class Q10 extends SpecificError {

	@Override
	protected void fill() {
		map.put("01", "MAC verification failure");
		map.put("10", "Parity error on MAC key");
		map.put("68", "Command disabled or a standard error code");
	}
}
