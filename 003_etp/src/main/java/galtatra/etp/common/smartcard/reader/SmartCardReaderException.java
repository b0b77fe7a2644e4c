/*
 * Checked exception with a message that its constructor also prints to standard output.
 */
package galtatra.etp.common.smartcard.reader;

public class SmartCardReaderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SmartCardReaderException(String description) {
        super(description);

        System.out.println(description);
    }
}
