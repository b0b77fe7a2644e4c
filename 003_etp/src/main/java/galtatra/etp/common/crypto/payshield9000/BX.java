/*
 * Fills the inherited map with six entries covering key type code, key length flag, key parity and
 * two key migration refusals, plus "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class BX extends SpecificError {
    @Override
    protected void fill() {
        map.put("04", "Invalid key type code");
        map.put("05", "Invalid key length flag");
        map.put("10", "Key parity error");
        map.put("44", "migration not allowed: key migration requested when the security setting 'Enforce key type 002 separation for PCI HSM compliance' has the value 'Y'");
        map.put("45", "Invalid key migration destination key type");
        map.put("68", "Command disabled or a standard error code");
    }
}
