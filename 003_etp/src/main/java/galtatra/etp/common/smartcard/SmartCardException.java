/*
 * Checked exception for smart-card failures that also prints its message to standard output.
 */
package galtatra.etp.common.smartcard;

public class SmartCardException extends Exception {

	private static final long serialVersionUID = 1L;

	public SmartCardException(String description) {
		super(description);
		System.out.println(description);
	}
}
