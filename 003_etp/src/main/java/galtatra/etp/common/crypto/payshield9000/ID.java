/*
 * Code texts for the ID reply. The exchange test expects reply ID10 to raise the key parity
 * exception code.
 */
package galtatra.etp.common.crypto.payshield9000;

class ID extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "Card cryptogram verification failure");
        map.put("10", "Master key parity error");
        map.put("15", "Invalid input data");
        map.put("68", "Command disabled or a standard error code");
    }
}
