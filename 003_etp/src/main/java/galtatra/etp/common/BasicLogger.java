/*
 * Writes each log entry to the wrapped output stream as the header's bytes followed by the raw
 * data bytes; an I/O failure prints its stack trace and is not rethrown.
 */
package galtatra.etp.common;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BasicLogger implements ILogger {

	protected OutputStream out;
	
	public BasicLogger (OutputStream stream){
		out = stream;
	}

	@Override
	public void out(String header, byte[] data) {

		try {
			out.write(header.getBytes());
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
