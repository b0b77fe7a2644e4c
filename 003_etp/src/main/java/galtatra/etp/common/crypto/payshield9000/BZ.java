/*
 * Fills the inherited map with three entries; "01" is a parity warning marked advice only.
 */
package galtatra.etp.common.crypto.payshield9000;

class BZ extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "ZMK parity error, advice only");
        map.put("10", "ZMKi Parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
