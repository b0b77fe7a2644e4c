/*
 * Keeps a pool of HsmSocket connections to one server and port, capped by maxSockets, which
 * defaults to 5. GetSocket or TryGetSocket reuses an idle connected socket or opens a new one, and
 * FreeSocket returns it to the pool. ReopenSocket swaps a socket for a fresh one. One
 * ReentrantLock guards the list and the in-use flags. Init has to run first to set the server, and
 * once a server is set it ignores later calls.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SocketsManager {

	public void Init(String server, int port, long timeout) {
		if (!IsInitialized()) {
			this.server = server;
			this.port = port;
			this.socketTimeout = timeout;
		}
	}
	
	public boolean IsInitialized() {
		if (this.server == null || this.server.isEmpty())
			return false;
		else
			return true;
	}
	
	/**
	 * The caller must hold the lock, and both callers do. Returns null at the cap. A new socket is
	 * marked in use before it joins the list, so no other thread can take it.
	 */
	HsmSocket GetNewSocket() throws IOException, UnknownHostException {
	    if (this.socketList.size() < this.maxSockets) {
	        HsmSocket s = null;
	        if (this.socketTimeout != 0)
                s = new HsmSocket(this.server, this.port, (int)socketTimeout);
	        else
	        	s = new HsmSocket(this.server, this.port);
	        s.isInUse = true;
	        this.socketList.add(s);
	        return s;
	    }
	    return null;
	}

	public HsmSocket GetSocket() throws InterruptedException, IOException {
        // Polls every 50 ms with no limit until TryGetSocket yields a socket. An IOException from
        // opening a socket ends the loop.
        for (; ;) {
            HsmSocket s = TryGetSocket();
            if (s != null) return s;
            Thread.sleep(50);
        }
    }
	
	public HsmSocket TryGetSocket() throws InterruptedException, IOException {
		this.lock.lock();
		try {
			// Closed sockets are dropped first, so they are never handed out and do not count
			// against the cap.
			this.RemoveClosedSockets();
			for (HsmSocket s : this.socketList) {
				if (s.isInUse == false && s.isConnected()) {
					s.isInUse = true;
					return s;
				}
			}
			if (this.socketList.size() < this.maxSockets) {
				return this.GetNewSocket();
			}
			return null;
		} finally {
			this.lock.unlock();
		}
	}

	void FreeSocket(HsmSocket s) {
		this.lock.lock();
		try {
			s.isInUse = false;
		} finally {
			this.lock.unlock();
		}
	}

	void RemoveClosedSockets() {
		int size = this.socketList.size();
		// Walks backward, so removing by index does not shift entries that are still to be
		// checked.
		for (int i = size - 1; i >= 0; i--) {
			if (this.socketList.get(i).isClosed()) {
				this.socketList.remove(i);
			}
		}
	}

	/**
	 * Tries to close the old socket and creates new one.
	 *
	 * @param s
	 * @return the new socket.
	 * @throws IOException
	 */
	HsmSocket ReopenSocket(HsmSocket s) throws IOException {
		HsmSocket new_socket = null;
		this.lock.lock();
		try {
			if (s != null) {
				if (!s.isClosed()) {
					try {
						s.close();
					} catch (IOException ex) { // ignore
					}
				}
				this.socketList.remove(s);
			}
			// Can still return null when the list is at the cap, for example when s was not in the
			// list.
			new_socket = this.GetNewSocket();
		} finally {
			this.lock.unlock();
		}
		return new_socket;
	}

	public void setMaxSockets(int maxSockets) {
		this.maxSockets = maxSockets;
	}

	public int getMaxSockets() {
		return this.maxSockets;
	}

    protected String server = null;
    protected int port = 0;
    protected long socketTimeout = 0;

    protected int maxSockets = 5;

    List<HsmSocket> socketList = new ArrayList<HsmSocket>();

	private final ReentrantLock lock = new ReentrantLock();
}
