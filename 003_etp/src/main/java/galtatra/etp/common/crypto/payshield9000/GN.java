/*
 * Code texts for the GN reply: an invalid hash identifier and code 68.
 */
package galtatra.etp.common.crypto.payshield9000;

class GN extends SpecificError {
    @Override
    protected void fill() {
        map.put("05", "Invalid hash identifier");
        map.put("68", "Command disabled or a standard error code");
    }
}
