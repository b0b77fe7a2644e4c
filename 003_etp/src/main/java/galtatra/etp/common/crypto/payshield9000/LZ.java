/*
 * Fills the inherited map with five error codes and their messages, keeping input and output key
 * format errors apart.
 */
package galtatra.etp.common.crypto.payshield9000;

class LZ extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Invalid Output Key Format");
        map.put("07", "Invalid Input Key Format");
        map.put("08", "HMAC Key error");
        map.put("67", "Command not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
