/*
 * Fills the inherited map with five two-digit error codes and their messages.
 */
package galtatra.etp.common.crypto.payshield9000;

class KT extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "DAC or DN verification failed");
        // Only 0 and 1 are valid Mode Flag values here.
        map.put("04", "Mode Flag not 0 or 1");
        map.put("05", "Unrecognized Scheme ID");
        map.put("10", "MK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
