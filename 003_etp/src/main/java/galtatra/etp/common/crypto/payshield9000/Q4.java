/*
 * Registers the descriptions for response code Q4 in the inherited map; unlike Q3, it also has
 * code 37.
 */
package galtatra.etp.common.crypto.payshield9000;

class Q4 extends SpecificError {

	@Override
	protected void fill() {
		map.put("35", "No Audit Records found");
		map.put("36", "All Audit Records already archived");
		map.put("37", "Invalid audit mode");
		map.put("68", "Command disabled or a standard error code");
	}
}
