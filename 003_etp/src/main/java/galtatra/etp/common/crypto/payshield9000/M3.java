/*
 * Fills the inherited map with nine two-digit error codes and their messages for field validation,
 * key parity and licensing.
 */
package galtatra.etp.common.crypto.payshield9000;

class M3 extends SpecificError {
    @Override
    protected void fill() {
        map.put("02", "Invalid Mode Flag field");
        map.put("03", "Invalid Input Format Flag field");
        map.put("04", "Invalid Output Format Flag field");
        map.put("05", "Invalid Key Type field");
        map.put("06", "Invalid Message Length field");
        map.put("10", "Encryption Key Parity Error");
        // Format errors use 35, apart from length field errors under 06.
        map.put("35", "Illegal Message Format");
        map.put("67", "Command not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
