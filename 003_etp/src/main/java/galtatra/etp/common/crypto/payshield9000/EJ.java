/*
 * Fills the inherited map with seven entries about public key encoding, key length and type,
 * public exponent length and parity, unlicensed algorithm and "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class EJ extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Invalid public key encoding type");
        map.put("04", "Key Length error");
        map.put("05", "Invalid key type");
        map.put("06", "Public exponent length error");
        map.put("08", "Supplied public exponent is even");
        map.put("47", "Algorithm not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
