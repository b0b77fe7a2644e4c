/*
 * Checked exception for this package that carries an ExceptionCode along with the message, so
 * callers can branch on Code() instead of parsing the text.
 */
package galtatra.etp.common.crypto.payshield9000;

public class PayShield9000Exception extends Exception {

	private static final long serialVersionUID = 1L;
	private ExceptionCode code;
	
	public enum ExceptionCode {
		EX_INSUFFICIENT_DATA,
		EX_WRONG_DATA,
		EX_WRONG_KCV,
		EX_RESPONSE_CODE_DOES_NOT_MATCH,
		EX_KEY_PARITY_ERROR,
		EX_INTERNAL_ERROR
	}
	
	public PayShield9000Exception(ExceptionCode code, String message)
	{
		super(message);
		this.code = code;
	}
	
	public ExceptionCode Code()
	{
		return code;
	}
}
