/*
 * Fills the inherited map with six two-digit error codes and their messages, covering printer
 * state, format loading and message structure.
 */
package galtatra.etp.common.crypto.payshield9000;

class NL extends SpecificError {
    @Override
    protected void fill() {
        map.put("16", "Printer not ready/not connected");
        map.put("18", "Format definition not loaded");
        map.put("51", "Invalid message header");
        map.put("52", "Invalid Number of Commands field");
        map.put("53", "Invalid Length field within sub-command");
        map.put("68", "Command disabled or a standard error code");
    }
}
