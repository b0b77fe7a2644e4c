/*
 * Registers the two error descriptions looked up for response code TZ.
 */
package galtatra.etp.common.crypto.payshield9000;

class TZ extends SpecificError {

	@Override
	protected void fill() {
		map.put("16", "Printer time out");
		map.put("68", "Command disabled or a standard error code");
	}
}
