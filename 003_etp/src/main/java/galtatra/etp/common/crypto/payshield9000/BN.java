/*
 * Fills the inherited map with two entries: file storage error and "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class BN extends SpecificError {
    @Override
    protected void fill() {
        map.put("41", "File storage error");
        map.put("68", "Command disabled or a standard error code");
    }
}
