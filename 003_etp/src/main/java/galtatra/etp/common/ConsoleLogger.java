/*
 * Logs to standard output as one line: the header followed by the data as uppercase hexadecimal.
 */
package galtatra.etp.common;

import java.io.PrintStream;

public class ConsoleLogger extends BasicLogger {

	public ConsoleLogger(){
		super (System.out);
	}

	@Override
	public void out(String header, byte[] data) {
		
		((PrintStream)out).println(header + Util.byteArrayToHexString(data));
	}
}
