/*
 * Fills the inherited map with three code-to-message entries: "03", "10" and "68".
 */
package galtatra.etp.common.crypto.payshield9000;

class A5 extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Invalid number of components");
        map.put("10", "Component parity error");
        map.put("68", "Command disabled or a standard error code");
    }
}
