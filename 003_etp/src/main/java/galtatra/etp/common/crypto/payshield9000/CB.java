/*
 * Fills the inherited map with four entries, separating source TPK parity ("10") from destination
 * ZPK parity ("11"), plus "68" and "69".
 */
package galtatra.etp.common.crypto.payshield9000;

class CB extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "Source TPK parity error");
        map.put("11", "Destination ZPK parity error");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled or a standard error code");
    }
}
