/*
 * Registers the error descriptions that getMessage consults for response code Q3 in the inherited
 * map.
 */
package galtatra.etp.common.crypto.payshield9000;

class Q3 extends SpecificError {

	@Override
	protected void fill() {
		map.put("35", "No Audit Records found");
		map.put("36", "All Audit Records have been retrieved");
		map.put("68", "Command disabled or a standard error code");
	}
}
