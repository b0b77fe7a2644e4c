/*
 * Fills the inherited map with two entries, codes "10" and "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class B1 extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "Key parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
