/*
 * Fills the inherited map with four entries: key index, private key storage memory, licensing and
 * "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class EL extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Invalid key index");
        map.put("04", "Insufficient memory for private key storage");
        map.put("47", "Algorithm not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
