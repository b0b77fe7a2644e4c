/*
 * Sink for log entries, each made of a text header and a byte payload.
 */
package galtatra.etp.common;

public interface ILogger {
	
	void out (String header,  byte[] data);
	
}
