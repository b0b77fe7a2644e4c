/*
 * Fills the inherited map with three entries, telling current-key parity ("10") apart from
 * stored-key parity ("11").
 */
package galtatra.etp.common.crypto.payshield9000;

class AF extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "Current TMK, TPK or PVK parity error");
        map.put("11", "Stored TMK, TPK or PVK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
