/*
 * Fills the inherited map with three entries; code "01" is marked as advice only.
 */
package galtatra.etp.common.crypto.payshield9000;

class A7 extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "Key parity error, advice only");
        map.put("10", "ZMK Parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
