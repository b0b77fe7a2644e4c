/*
 * A TCP socket with keep-alive enabled, used to talk to an HSM.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class HsmSocket extends Socket{
	public HsmSocket() throws UnknownHostException, IOException {
		super();
		Init();
	}
	
	public HsmSocket(String server, int port) throws UnknownHostException, IOException {
		 super(server, port);
		 Init();
	}
	
	/**
	 * One timeout value bounds both the connect and each blocking read. A connect failure is
	 * rewrapped with a hint about the HSM mode and keeps the original cause.
	 */
	public HsmSocket(String server, int port, int timeout) throws UnknownHostException, IOException {
		Init();

		SocketAddress sockaddr = new InetSocketAddress(server, port);
		setSoTimeout(timeout);
		try {
			connect(sockaddr, timeout);
		} catch (IOException e) {
			throw new IOException("Please check HSM working mode. It must be ONLINE", e);
		}
	}
	
	private void Init() throws SocketException {
		setKeepAlive(true);
	}

	public boolean isInUse = true;
}
