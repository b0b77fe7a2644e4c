/*
 * Fills the inherited map with five two-digit error codes and their messages.
 */
package galtatra.etp.common.crypto.payshield9000;

class KR extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "ARQC/TC/AAC verification failed");
        // Here the Mode Flag allows 0 to 2.
        map.put("04", "Mode Flag not 0, 1 or 2");
        map.put("05", "Unrecognized Scheme ID");
        map.put("10", "MK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
