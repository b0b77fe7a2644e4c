/*
 * Registers the descriptions that getMessage consults for response code RB in the inherited map,
 * keyed by two-character error code.
 */
package galtatra.etp.common.crypto.payshield9000;

class RB extends SpecificError {

	@Override
	protected void fill() {
		map.put("01", "Invalid Mode Flag value");
		map.put("02", "Multiple Authorised Activities not enabled");
		map.put("03", "Specified activity not authorised");	
		map.put("68", "Command disabled or a standard error code");
	}
}
