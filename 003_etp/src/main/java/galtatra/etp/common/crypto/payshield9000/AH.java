/*
 * Fills the inherited map with three entries: TMK parity, TAK parity and "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class AH extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "TMK parity error");
        map.put("11", "TAK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
