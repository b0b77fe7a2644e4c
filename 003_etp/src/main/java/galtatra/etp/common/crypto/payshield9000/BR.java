/*
 * Fills the inherited map with two entries; "17" reports that the PIN algorithm is not enabled.
 */
package galtatra.etp.common.crypto.payshield9000;

class BR extends SpecificError {
    @Override
    protected void fill() {
        map.put("17", "Racal PIN Algorithm is not enabled");
        map.put("68", "Command disabled or a standard error code");
    }
}
