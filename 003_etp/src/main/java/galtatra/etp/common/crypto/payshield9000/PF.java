/*
 * Fills the inherited map with a single error code, 68.
 */
package galtatra.etp.common.crypto.payshield9000;

class PF extends SpecificError {
    @Override
    protected void fill() {
        map.put("68", "Command disabled or a standard error code");
    }
}
