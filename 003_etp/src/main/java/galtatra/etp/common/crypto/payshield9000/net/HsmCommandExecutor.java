/*
 * Sends batches of framed commands to HSM addresses and collects their replies. Each registered
 * address gets a SocketsManagerContainer. GetSocket takes a socket from the first usable manager
 * that yields one. Exchange writes the whole request and reads length-prefixed answers until every
 * response slot is satisfied. ExecuteCommand wraps this in a retry loop that reopens the socket
 * and finally marks the address inaccessible. Marking an address inaccessible fires the shared
 * IExchangeError callback, and testNetInterfaces marks addresses accessible again after a probe
 * command succeeds.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HsmCommandExecutor {
	
	static void Log(String s) {
		System.out.println(s);
	}
	static void Log(Exception e) {
		e.printStackTrace();
	}
	
	/**
	 * Adds two flags to a sockets manager: accessible, cleared after connection or exchange
	 * failures, and locked, set at registration or through setLockedPort. GetSocket only uses a
	 * manager that is accessible and unlocked.
	 */
	static class SocketsManagerContainer extends SocketsManager {
		private volatile AtomicBoolean accessible = new AtomicBoolean(true);
		private volatile AtomicBoolean locked = new AtomicBoolean(false);
		
		public boolean isManagerAvailable() {
			if ( !accessible.get() || locked.get() ) {
				return false;
			}
			return true;
		}
		
		public boolean isManagerAccessible() {
			return accessible.get();
		}
		
		/**
		 * Logs only on an actual change, but the error callback fires on every call with false,
		 * even if the manager was already inaccessible, so each failed exchange can trigger a new
		 * test round.
		 */
		public synchronized void setManagerAvailable(boolean val) {
			if ( accessible.get() != val ) {
				Log(String.format("address %s is %s", server, val ? "accessible" : "inaccessible"));
			}
			accessible.set(val);
			if ( !accessible.get() && exchangeError != null ) {
				exchangeError.onErrorOccured();
			}
		}
		public synchronized void setManagerLocked(boolean val) {
			if ( locked.get() != val ) {
				Log(String.format("address %s is %s", server, val ? "locked" : "unlocked" ));
			}
			locked.set(val);
		}
		public void setExchangeError(IExchangeError exchangeError) {
			this.exchangeError = exchangeError;
		}
		private IExchangeError exchangeError = null;
	}
	
	/**
	 * Pairs a socket with the manager it came from, so it can be freed or reopened through that
	 * same manager.
	 */
	static class SocketsContainer {
		public SocketsManagerContainer manager;
		public HsmSocket socket;
		
		SocketsContainer(SocketsManagerContainer manager, HsmSocket socket) {
			this.manager = manager;
			this.socket = socket;
		}
	}
	
	List<SocketsManagerContainer> _socketsManagerList = new ArrayList<SocketsManagerContainer>();
	
	/**
	 * exchangeTimeout is in milliseconds and applies to a whole Exchange call, not to each answer;
	 * zero or less disables it.
	 */
	long exchangeTimeout = 30000;
	int retryCount = 5;
	int retryDelay = 50;	//in millisec
	/**
	 * Handed to every manager, both those already registered and those registered later, so
	 * registerAddress and setExchangeError may be called in either order.
	 */
	private IExchangeError exchangeError = null;
	
	/**
	 * Managers are tried in registration order, so earlier addresses are preferred. A locked
	 * address is kept in the list but skipped by GetSocket until setLockedPort unlocks it.
	 */
	public void registerAddress(String address, int port, int maxSocketsPerPort, long timeout, boolean locked) {
		SocketsManagerContainer sm_port = new SocketsManagerContainer();
		sm_port.Init(address, port, timeout);
		sm_port.setExchangeError(exchangeError);
		sm_port.setMaxSockets(maxSocketsPerPort);
		sm_port.setManagerLocked(locked);
		_socketsManagerList.add(sm_port);
	}
	public void setRetryCount(int count) {
		retryCount = count;
	}
	
	public void setExchangeError(IExchangeError exchangeError) {
		this.exchangeError = exchangeError;
		for( SocketsManagerContainer manager : _socketsManagerList )
			manager.setExchangeError(this.exchangeError);
	}
	
	 /**
	  * Polls all usable managers until one yields a socket. A manager whose TryGetSocket throws is
	  * marked inaccessible. One that returns null counts as usable but busy, so the loop sleeps 25
	  * ms and tries again. If no manager was usable, or every usable one threw during a pass, it
	  * gives up with an IOException instead of looping forever.
	  */
	 SocketsContainer GetSocket() throws InterruptedException, IOException {
		while ( true ) {
			HsmSocket s = null;
			boolean hasAvailable = false;
			for( SocketsManagerContainer manager : _socketsManagerList ) {
				if ( manager.isManagerAvailable() ) {
					try {
						s = manager.TryGetSocket();
						hasAvailable = true;
					}
					catch (IOException e) {
						Log(String.format("Connecting to %s failed", manager.server));
						Log(e);
						manager.setManagerAvailable(false);
					}
					if ( s != null ) {
						return new SocketsContainer(manager, s);
					}
				}
			}
			if ( !hasAvailable ) {
				throw new IOException("No available HSM ports");
			}
			Thread.sleep(25);
		}
	}
	
	static void FreeSocket(SocketsContainer container) {
		container.manager.FreeSocket(container.socket);
	}
	
	static SocketsContainer ReopenSocket(SocketsContainer container) throws IOException {
		HsmSocket s = container.manager.ReopenSocket(container.socket);
		return new SocketsContainer(container.manager, s);
	}
		
	private HsmResponseCollection Exchange(HsmSocket s, HsmRequestData request) throws IOException, InterruptedException {
		return Exchange(s, request, exchangeTimeout);
	}
	
	/**
	 * Writes all commands at once and creates one response slot per command, keyed by the hex form
	 * of its header. It then reads answers until no slot needs more. Each answer is a 2-byte
	 * big-endian length followed by that many bytes. An I/O error or interruption closes the
	 * socket before rethrowing, so the caller must reopen it, not reuse it.
	 */
	public static HsmResponseCollection Exchange(HsmSocket s, HsmRequestData request, long exchangeTimeout) throws IOException, InterruptedException	{
		HsmResponseCollection response = null;
		try {
			s.getOutputStream().write(request.getRequestData());
			response = new HsmResponseCollection(request.getCount());
			for (int i = 0; i < request.getCount(); i++)
				response.AddResponse(i, new HsmResponseData( Util.byteArrayToHexString(request.get_HeaderByIndex(i).header), 
															 new String(request.get_HeaderByIndex(i).commandCode)) );
			Calendar cal = Calendar.getInstance();
			long startTime = cal.getTimeInMillis(), elapsed = 0;
			
			while ( response.NeedMoreResponses() ) {
				byte[] lenBuffer = new byte[2];
				// Polls every 25 ms because available() does not block. elapsed is measured from
				// the start of the exchange, so the timeout covers all answers together.
				while (s.getInputStream().available() < lenBuffer.length) {
					if ( exchangeTimeout > 0 && elapsed > exchangeTimeout ) {
						throw new IOException(String.format("Timeout occured while waiting for host response from %s:%d (no LENGTH bytes)", 
								s.getInetAddress().getHostAddress(), s.getPort()));
					}
					Thread.sleep(25);
					
					elapsed = Calendar.getInstance().getTimeInMillis()-startTime;
				}
				s.getInputStream().read(lenBuffer, 0, lenBuffer.length);
				// Unsigned big-endian length: bytes 0x01 0x2C give 256*1+44 = 300.
				int lenExpected = 256 * (lenBuffer[0] & 0xFF) + (lenBuffer[1] & 0xFF);
				while (s.getInputStream().available() < lenExpected) {
					if ( exchangeTimeout > 0 && elapsed > exchangeTimeout ) {
						throw new IOException(String.format("Timeout occured while waiting for host response from %s:%d (no bytes of length %d)", 
								s.getInetAddress().getHostAddress(), s.getPort(), lenExpected));
					}
					Thread.sleep(25);
					
					elapsed = Calendar.getInstance().getTimeInMillis()-startTime;
				}
				byte[] dataReceived = new byte[lenExpected];
				// read may return fewer bytes than asked, so this loops until the buffer is full
				// or the stream ends.
				for (int offset = 0, numRead = 0; offset < dataReceived.length
						&& (numRead = s.getInputStream().read(dataReceived, offset, dataReceived.length-offset)) >= 0; offset += numRead);
				// A malformed answer is only printed and the loop keeps waiting. A wrong command
				// code makes HsmResponseData stop expecting more for that slot, so the loop can
				// still end.
				try {
					ParseAnswer(dataReceived, response);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		} 
		catch (UnknownHostException e) {
			s.close();
			e.printStackTrace();
			throw e;
		} 
		catch (IOException e) {
			s.close();
			e.printStackTrace();
			throw e;
		}
		catch (InterruptedException e) {
			s.close();
			e.printStackTrace();
			throw e;
		}
		return response;
	}
	
	/**
	 * Retries on IOException. nTries starts at 1 and rises on each failed exchange or failed
	 * reopen. Once it exceeds retryCount, the manager is marked inaccessible and the error is
	 * rethrown. With retryCount 5 and every reopen succeeding, that is five exchange attempts. A
	 * failure inside GetSocket, while s is still null, is rethrown at once without retry. On
	 * success the manager is marked accessible again and the socket is freed.
	 */
	public HsmResponseCollection ExecuteCommand(HsmRequestData request) throws InterruptedException, IOException {
		HsmResponseCollection response = null;
		SocketsContainer s = null;
		boolean repeat = true;
		int nTries = 1;
		while ( repeat ) {
			try {
				if ( s == null ) {
					s = GetSocket();
				}
				response = Exchange(s.socket, request);
				s.manager.setManagerAvailable(true);
				FreeSocket(s);
				repeat = false;
			}
			catch (UnknownHostException e) {
				s.manager.setManagerAvailable(false);
				e.printStackTrace();
				throw e;
			}
			catch (IOException e) {
				if ( s == null ) {
					throw e;
				}
				e.printStackTrace();
				nTries++;
				if ( nTries > retryCount ) {
					repeat = false;
				}
				if ( !repeat ) {
					s.manager.setManagerAvailable(false);
					throw e;
				}
				
				try {
					// Exchange already closes the socket on failure, so this check avoids closing
					// it twice.
					if ( s != null && s.socket != null && !s.socket.isClosed() ) {
						s.socket.close();
					}
					if ( repeat ) {
						Thread.sleep(retryDelay);
						// Reopens through the same manager; the unchanged request is sent again on
						// the next pass.
						s = ReopenSocket(s);
					}
				}
				catch (IOException e1) {
					e1.printStackTrace();
					nTries++;
					if ( nTries > retryCount ) {
						repeat = false;
						s.manager.setManagerAvailable(false);
						throw e1;
					}
				}
			}
		}
		return response;
	}
	
	/**
	 * Sends one command and returns each answer of its single response slot as bytes, converted
	 * back from the hex strings stored by HsmResponseData. Each element still begins with the
	 * command code and the 2-character error code.
	 */
	public byte[][] ExecuteCommand(byte[] command) throws InterruptedException, IOException {
		HsmRequestData request = new HsmRequestData();
		request.AddCommand(command);
		HsmResponseCollection response = ExecuteCommand(request);
		if ( response!=null && response.responses!=null && response.responses.length>0 ) {
			// An A2 command may expect two answers, but an error answer ends the slot early, so
			// the array holds only what actually arrived.
			byte[][] res = new byte[response.responses[0].numberOfResponsesReceived][];
			for (int i=0; i<response.responses[0].responses.size(); i++) {
				byte[] data = Util.hexStringToByteArray(response.responses[0].responses.get(i).getR());
				res[i] = new byte[data.length];
				System.arraycopy(data, 0, res[i], 0, data.length);
			}
			return res;
		}
		return null;
	}
	
	/**
	 * Each string is the hex encoding of one command; all of them go out in a single batch.
	 */
	public HsmResponseCollection ExecuteCommand(String[] command) throws InterruptedException, IOException {
		HsmRequestData request = new HsmRequestData();
		for(String item : command)	{
			request.AddCommand(Util.hexStringToByteArray(item));
		}
		return ExecuteCommand(request);
	}
	
	/**
	 * Parse single HsmResponseData from answer.
	 * */
	@Deprecated
	static byte[] ParseAnswer(byte[] answer, HsmRequestData.Header header) throws IOException {
		// Six bytes is the minimum: a 4-byte header plus a 2-byte command code.
		if (answer.length < 6)
			throw new IOException("Wrong answer: header is too short");
		
		for (int i = 0; i < 4; i++)
			if (answer[i] != header.header[i])
				throw new IOException("Wrong answer: response's header does not match request's header");
		
		// The response code is the request code with its second character raised by one; for
		// example, request A0 is answered by A1.
		if (answer[4] != header.commandCode[0] || answer[5] - header.commandCode[1] != 1)
			throw new IOException("Response command code does not match the request command code");
		
		// The returned data starts at the command code, so the error code stays inside it.
		byte[] data = new byte[answer.length - 4];
		System.arraycopy(answer, 4, data, 0, answer.length - 4);
		return data;
	}

	/**
	 * Parse all HsmResponseData from single answer
	 * */
	static void ParseAnswer(byte[] answerData, HsmResponseCollection response) 
			throws IOException, PayShield9000Exception	{
				
		// Eight bytes cover the 4-byte header, the 2-byte command code and the 2-byte error code.
		if ( answerData.length < 8 )
			throw new IOException("Wrong answer: header is too short");
		
		byte[] b_header = new byte[4];
		System.arraycopy(answerData, 0, b_header, 0, 4);
		// Hex-encoded the same way as the slot keys built in Exchange, so it finds the matching
		// slot.
		String header = Util.byteArrayToHexString(b_header);
		int data_len = answerData.length-4;
		byte[] data = new byte[data_len];
		System.arraycopy(answerData, 4, data, 0, data_len);
		
		response.AddResponseData(header, data);
	}
	
	/**
	 * Checks the response command code and error code against the request
	 * and returns the data following the error code.
	 * */
    public static byte[] ValidateResponse(byte[] request, byte[] response) throws PayShield9000Exception {
        if (!(response[0] == request[0] && response[1] - request[1] == 1))
            throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR, "Response command code does not match the request command code");
        String error = new String(new byte[]{ response[2], response[3] });
        // The two error characters are read as one hex byte. "00" gives 0 and returns everything
        // after the 4-byte prefix; any other value throws with the raw code text.
        byte errorCode = Util.hexStringToByteArray(error)[0];
        switch (errorCode)
        {
            case 0:
                byte[] buf = new byte[response.length - 4];
                System.arraycopy(response, 4, buf, 0, response.length - 4);
                return buf;
            default:
                // any other error
                throw new PayShield9000Exception(PayShield9000Exception.ExceptionCode.EX_INTERNAL_ERROR,  "HSM returns error (code = " + error + ")");
        }
    }
    
    /**
     * Same as ExecuteCommand(byte[]), but uses the given sockets manager.
     * */
    private byte[][] ExecuteCommand(SocketsManagerContainer manager, byte[] command) throws InterruptedException, IOException {
		HsmRequestData request = new HsmRequestData();
		request.AddCommand(command);
		
		HsmSocket s = manager.GetSocket();
		HsmResponseCollection response = Exchange(s, request);
		FreeSocket(new SocketsContainer(manager, s));
		
		if ( response!=null && response.responses!=null && response.responses.length>0 ) {
			byte[][] res = new byte[response.responses[0].numberOfResponsesReceived][];
			for (int i=0; i<response.responses[0].responses.size(); i++) {
				byte[] data = Util.hexStringToByteArray(response.responses[0].responses.get(i).getR());
				res[i] = new byte[data.length];
				System.arraycopy(data, 0, res[i], 0, data.length);
			}
			return res;
		}
		return null;
	}
    
    /**
     * True if any manager is both accessible and unlocked.
     */
    public boolean hasAvaliableNetInterfaces() {
		for( SocketsManagerContainer manager : _socketsManagerList ) {
			if ( manager.isManagerAvailable() ) {
				return true;
			}
		}
		return false;
	}
    public boolean hasInaccessibleNetInterfaces() {
		for( SocketsManagerContainer manager : _socketsManagerList ) {
			if ( !manager.isManagerAccessible() ) {
				return true;
			}
		}
		return false;
	}
    /**
     * This method and the one above look only at accessibility and ignore the lock flag.
     */
    public boolean hasAccessibleNetInterfaces() {
		for( SocketsManagerContainer manager : _socketsManagerList ) {
			if ( manager.isManagerAccessible() ) {
				return true;
			}
		}
		return false;
	}

    /**
     * Changes only the first manager with this exact server and port; an unknown pair is ignored.
     */
    public void setLockedPort(String server, int port, boolean locked) {
		for( SocketsManagerContainer manager : _socketsManagerList ) {
			if ( manager.server.equals(server) && manager.port==port ) {
				manager.setManagerLocked(locked);
				break;
			}
		}
	}
    
    /**
     * Returns true only when the first answer carries the matching response code and error code
     * 00. Any exception, including one from a missing answer, yields false.
     */
    public boolean testSocketsManagerContainer(SocketsManagerContainer manager, byte[] command) {
		byte[] response = null;
		
		try {
			byte[][] answer = ExecuteCommand(manager, command);
			response = ValidateResponse(command, answer[0]);
		} catch (Exception e) {
		}
		
		if ( response != null ) {
			return true;
		}
		return false;
	}
    
    /**
     * Only success changes state: a passing manager is marked accessible, while a failing one
     * keeps its flags, so a probe never fires the error callback.
     */
    public void testNetInterfaces(byte[] command, boolean onlyInaccessible) {
		for( SocketsManagerContainer manager : _socketsManagerList ) {
			if ( onlyInaccessible && manager.isManagerAccessible() ) {
				continue;
			}
			if ( testSocketsManagerContainer(manager, command) ) {
				manager.setManagerAvailable(true);
			}
		}
	}
}
