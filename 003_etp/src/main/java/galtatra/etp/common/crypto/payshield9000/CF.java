/*
 * Fills the inherited map with four entries: encrypted PIN error, "68", PIN length mismatch and
 * excluded-PIN match.
 */
package galtatra.etp.common.crypto.payshield9000;

class CF extends SpecificError {
    @Override
    protected void fill() {
        map.put("14", "Encrypted PIN error");
        map.put("68", "Command disabled or a standard error code");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local Excluded PIN Table or a standard error code");
    }
}
