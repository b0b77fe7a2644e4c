/*
 * Fills the inherited map with five entries covering PVK parity and length, "68", PIN length
 * mismatch and excluded-PIN matches.
 */
package galtatra.etp.common.crypto.payshield9000;

class DH extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "PVK parity error");
        map.put("27", "PVK not double length");
        map.put("68", "Command disabled or a standard error code");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local Excluded PIN Table or a standard error code");
    }
}
