/*
 * Fills the inherited map with seven entries, from "03" to "86", covering excluded-PIN count, key
 * parity, disabled PIN block format, PIN length and excluded-PIN matches.
 */
package galtatra.etp.common.crypto.payshield9000;

class BL extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Excluded PIN count incorrect");
        map.put("10", "TPK or ZPK parity error");
        map.put("11", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local Excluded PIN Table or a standard error code");
    }
}
