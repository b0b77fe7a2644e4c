/*
 * Fills the inherited map with eight entries: "01" for failed PIN verification, then codes for PIN
 * block key and PVK parity, PVK length, disabled command or PIN block format, PIN length and
 * excluded PINs.
 */
package galtatra.etp.common.crypto.payshield9000;

class CV extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "PIN verification failure");
        map.put("10", "PIN Block Key parity error");
        map.put("11", "PVK parity error");
        map.put("27", "PVK not double length");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local Excluded PIN Table or a standard error code");
    }
}
