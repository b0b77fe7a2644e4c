/*
 * Fills the inherited map with four entries, two about public key encoding, plus licensing and
 * "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class EP extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Invalid public key encoding type");
        map.put("04", "Public key does not conform to encoding rules");
        map.put("47", "Algorithm not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
