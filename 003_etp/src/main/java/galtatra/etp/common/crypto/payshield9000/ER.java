/*
 * Fills the inherited map with four entries: MAC verification failure, public key encoding,
 * licensing and "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class ER extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "MAC verification failure");
        map.put("04", "Public key does not conform to encoding rules");
        map.put("47", "Algorithm not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
