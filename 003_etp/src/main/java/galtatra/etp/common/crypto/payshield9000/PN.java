/*
 * Fills the inherited map with four two-digit error codes and their messages, among them dCVV
 * verification failure.
 */
package galtatra.etp.common.crypto.payshield9000;

class PN extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "dCVV verification failure");
        map.put("05", "Unrecognized Scheme, Version ID or Key Derivation Method");
        map.put("10", "MK-AC Parity Error");
        map.put("68", "Command disabled or a standard error code");
    }
}
