/*
 * Checked exception for silent-install failures, carrying a message and optionally the underlying
 * cause.
 */
package com.alterel.tm.kdh.installer;

@SuppressWarnings("serial")
public class SilentInstallException extends Exception {

	public SilentInstallException(String message, Throwable cause) {
		super(message, cause);
	}
	public SilentInstallException(String message) {
		super(message);
	}

}
