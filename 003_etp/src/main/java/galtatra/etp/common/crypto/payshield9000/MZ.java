/*
 * Fills the inherited map with thirteen two-digit error codes and their messages, one of them (01)
 * for a failed MAC check.
 */
package galtatra.etp.common.crypto.payshield9000;

class MZ extends SpecificError {
    @Override
    protected void fill() {
        map.put("01", "MAC verification failed");
        map.put("02", "Invalid Mode Flag field");
        map.put("03", "Invalid Input Format Flag field");
        // Source and destination fields get separate codes, for example 10 and 11 for the two MAC
        // key parity errors.
        map.put("04", "Invalid (Source) MAC Algorithm field");
        map.put("05", "Invalid (Source) Key Type field");
        map.put("06", "Invalid Message Length field");
        map.put("07", "Invalid Destination MAC Algorithm field");
        map.put("08", "Invalid Destination Key Type field");
        map.put("09", "Invalid (Source) Padding Method field");
        map.put("10", "(Source) MAC Key Parity Error");
        map.put("11", "Destination MAC Key Parity Error");
        map.put("34", "Invalid Destination Padding Method field");
        map.put("68", "Command disabled or a standard error code");
    }
}
