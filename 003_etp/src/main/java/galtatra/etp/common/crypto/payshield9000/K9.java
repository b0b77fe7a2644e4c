/*
 * Maps three two-digit error codes to messages through the inherited map in fill().
 */
package galtatra.etp.common.crypto.payshield9000;

class K9 extends SpecificError {
    @Override
    protected void fill() {
        map.put("05", "Invalid key type");
        map.put("10", "Key parity error");
        map.put("11", "KEK parity error");
    }
}
