/*
 * Fills the inherited map with eight entries: "01" for failed verification, "02" as a PVK
 * single-length warning, key parity on "10" and "11", then "68", "69", "81" and "86".
 */
package galtatra.etp.common.crypto.payshield9000;

class DV extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "PIN verification failure");
        map.put("02", "Warning PVK not single length (See the notes at the start of this section.)");
        map.put("10", "PIN Block Key parity error");
        map.put("11", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled");
        map.put("81", "PIN length mismatch");
        map.put("86", "PIN exists in either global or local Excluded PIN Table or a standard error code");
    }
}
