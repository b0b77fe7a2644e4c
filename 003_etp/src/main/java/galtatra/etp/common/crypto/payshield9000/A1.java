/*
 * Fills the inherited map with messages for codes "10" and "68" only.
 */
package galtatra.etp.common.crypto.payshield9000;

class A1 extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "ZMK or TMK Parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
