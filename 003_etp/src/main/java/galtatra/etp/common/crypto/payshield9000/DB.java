/*
 * Fills the inherited map with six entries; "02" is a warning about PVK length, while "01", "10"
 * and "11" report verification failure and parity errors.
 */
package galtatra.etp.common.crypto.payshield9000;

class DB extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "PIN verification failure");
        map.put("02", "Warning PVK not single length (See the notes at the start of this section.)");
        map.put("10", "TPK parity error");
        map.put("11", "PVK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled or a standard error code");
    }
}
