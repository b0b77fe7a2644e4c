/*
 * Fills the inherited map with four entries: failed CVV verification, CVK parity, CVK length and
 * "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class CZ extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "CVV failed verification");
        map.put("10", "CVK A or CVK B parity error");
        map.put("27", "CVK not double length");
        map.put("68", "Command disabled or a standard error code");
    }
}
