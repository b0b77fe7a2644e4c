/*
 * Code texts for the HB reply: one key parity error and code 68.
 */
package galtatra.etp.common.crypto.payshield9000;

class HB extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "TMK parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
