/*
 * Code texts for the GJ reply, covering key import, public and private key lengths, hashing and
 * OAEP parameters. Codes not put here fall back to the General table.
 */
package galtatra.etp.common.crypto.payshield9000;

class GJ extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "Imported key parity error");
        map.put("03", "Invalid number of components");
        map.put("04", "Invalid key type");
        map.put("76", "Public key length error");
        map.put("77", "Clear data block error");
        map.put("78", "Private key length error");
        map.put("79", "Hash algorithm object identifier error");
        map.put("85", "Invalid OAEP Mask Generation Function");
        map.put("86", "Invalid OAEP MGF Hash Function");
        map.put("87", "OAEP Parameter Error");
        // Code 68 is put last here as in the other tables. A HashMap keeps no order, so its
        // position has no effect on lookups.
        map.put("68", "Command disabled or a standard error code");
    }
}
