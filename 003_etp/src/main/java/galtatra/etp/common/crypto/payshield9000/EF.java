/*
 * Fills the inherited map with five entries: a PVK single-length warning, PVK parity, "68", PIN
 * length mismatch and excluded-PIN matches.
 */
package galtatra.etp.common.crypto.payshield9000;

class EF extends SpecificError {
    @Override
    protected void fill() {
        map.put("02", "Warning PVK not single length (See the note at the start of this section.)");
        map.put("10", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local Excluded PIN Table or a standard error code");
    }
}
