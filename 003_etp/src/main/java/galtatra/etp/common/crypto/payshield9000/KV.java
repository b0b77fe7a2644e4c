/*
 * Fills the inherited map with twelve error codes and their messages, each key a zero-padded
 * two-character string such as "04".
 */
package galtatra.etp.common.crypto.payshield9000;

class KV extends SpecificError {
    @Override
    protected void fill() {
        map.put("04", "Mode-Flag not set to 0,1,2,3,4");
        map.put("05", "Unrecognized Scheme ID");
        map.put("06", "Invalid Offset");
        map.put("07", "Invalid ciphertext message length parameter");
        map.put("08", "Ciphertext message length error");
        // TK and ZPK/TPK parity errors share one code.
        map.put("09", "TK or ZPK/TPK parity error");
        map.put("10", "MK-SMI parity error");
        map.put("11", "MK-SMC parity error");
        // Codes 50 and 51 cover key type and message header errors.
        map.put("50", "Source PIN Encryption Key Type, not set to 0 or 1");
        map.put("51", "Invalid message header");
        map.put("68", "Command disabled or a standard error code");
        map.put("69", "PIN Block format has been disabled or a standard error code");
    }
}
