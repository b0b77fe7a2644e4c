/*
 * Code texts for the HD reply: a parity error on one of three key types, and code 68.
 */
package galtatra.etp.common.crypto.payshield9000;

class HD extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "Current TMK, TPK or PVK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
