/*
 * Fills the inherited map with three error codes: printer, internal and command-disabled errors.
 */
package galtatra.etp.common.crypto.payshield9000;

class PZ extends SpecificError {
    @Override
    protected void fill() {
        map.put("16", "Printer not ready/disconnected");
        map.put("41", "Internal hardware/software error");
        map.put("68", "Command disabled or a standard error code");
    }
}
