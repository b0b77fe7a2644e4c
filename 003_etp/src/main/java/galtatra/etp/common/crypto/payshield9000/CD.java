/*
 * Fills the inherited map with three entries: source ZPK parity, destination ZPK parity and "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class CD extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "Source ZPK parity error");
        map.put("11", "Destination ZPK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
