/*
 * Fills the inherited map with three entries, separating ZMK or TMK parity from key parity.
 */
package galtatra.etp.common.crypto.payshield9000;

class A9 extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "ZMK or TMK Parity error");
        map.put("11", "Key parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
