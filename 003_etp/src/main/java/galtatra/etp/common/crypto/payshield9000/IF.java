/*
 * Code texts for the IF reply. The exchange test expects reply IF01 to carry the text put for 01
 * here.
 */
package galtatra.etp.common.crypto.payshield9000;

class IF extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "Invalid message type");
        map.put("10", "Session key parity error");
        map.put("15", "Invalid input data");
        map.put("68", "Command disabled or a standard error code");
    }
}
