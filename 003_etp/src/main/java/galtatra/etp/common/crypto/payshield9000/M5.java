/*
 * Fills the inherited map with twelve two-digit error codes and their messages, with separate
 * codes for source and destination mode flag and key type fields.
 */
package galtatra.etp.common.crypto.payshield9000;

class M5 extends SpecificError {
    @Override
    protected void fill() {
        map.put("02", "Invalid Mode Flag field");
        map.put("03", "Invalid Input Format Flag field");
        map.put("04", "Invalid Output Format Flag field");
        map.put("05", "Invalid Key Type field");
        // Length faults are split: 06 when the message is too short, 15 when too long.
        map.put("06", "Actual Message Length is too Short");
        map.put("07", "Invalid Destination Mode Flag Field");
        map.put("08", "Invalid Destination Key Type Field");
        map.put("10", "Encryption Key Parity Error");
        map.put("15", "Actual Message Length is too Long");
        map.put("35", "Illegal Message Format");
        map.put("67", "Command not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
