/*
 * Code texts for the FX reply: two key parity errors and code 68, used before the General table.
 */
package galtatra.etp.common.crypto.payshield9000;

class FX extends SpecificError {
    @Override
    protected void fill() {
        map.put("10", "PVK A parity error");
        map.put("11", "PVK B parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
