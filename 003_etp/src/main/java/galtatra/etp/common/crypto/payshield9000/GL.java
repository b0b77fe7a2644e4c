/*
 * Code texts for the GL reply, covering public key encoding, key parity and OAEP parameters. Codes
 * such as 01 are absent here and get their text from General.
 */
package galtatra.etp.common.crypto.payshield9000;

class GL extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Invalid public key encoding type");
        map.put("04", "Public key does not conform to encoding rules");
        map.put("10", "Key parity error");
        map.put("76", "Public key length error");
        map.put("77", "Clear data block error");
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        map.put("68", "Command disabled or a standard error code");
    }
}
