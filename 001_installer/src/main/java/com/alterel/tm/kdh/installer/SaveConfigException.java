/*
 * Checked exception raised when configuration files cannot be written, optionally wrapping the I/O
 * cause.
 */
package com.alterel.tm.kdh.installer;

public class SaveConfigException extends Exception {

	    private static final long serialVersionUID = 1L;

	    public SaveConfigException(String message, Throwable cause) {
	        super(message, cause);
	    }

	    public SaveConfigException(String message) {
	        super(message);
	    }	
}
