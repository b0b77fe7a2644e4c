/*
 * Gates command traffic to one HSM that is reached over one or more network ports. The constructor
 * sums the socket limits of the unlocked ports into a semaphore. Each execute call takes a permit,
 * counts itself as busy and hands the request to an HsmCommandExecutor where every port was
 * registered. The capacity and busy counts feed getCurrentLoadingScore, so callers can rank
 * several instances by spare room, and health checks send an echo command through the same
 * executor.
 */
package galtatra.etp.common.crypto.payshield9000.net;

import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Exception;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class RealHsmBase {

    /**
     * Settings for one port. A locked port is still registered with the executor, but its socket
     * limit is left out of the semaphore capacity.
     */
    public static class RealHsmPort {
        public String _address = null;
        public int _port = 0;
        public int _maxSockets = 0;
        int _timeout = 0;

        public RealHsmPort() {
        }

        public RealHsmPort(String address, int port, int maxSockets, int timeout) {
            this(address, port, maxSockets, timeout, false);
        }
        public RealHsmPort(String address, int port, int maxSockets, int timeout, boolean locked) {
            _address = address;
            _port = port;
            _maxSockets = maxSockets;
            _timeout = timeout;
            _locked = locked;
        }

        public boolean _locked = false;
    }

    private int _externalID = 0;

    private Semaphore _available;
    /**
     * Socket capacity of the unlocked ports. setLocked lowers it, and after construction only
     * getCurrentLoadingScore reads it.
     */
    private AtomicInteger _maxSockets = new AtomicInteger();
    private AtomicInteger _usedSockets = new AtomicInteger();
    private int _power = 1;

    private String _serialNumber;
    private long _mask;

    IPayShield9000 _hsm = null;

    HsmCommandExecutor commandExecutor = null;

    public RealHsmBase(RealHsmPort[] ports, boolean pciHsmCompliance) {
        _maxSockets.set(0);
        for (int i=0; i<ports.length; i++)
            if (!ports[i]._locked)
                _maxSockets.addAndGet(ports[i]._maxSockets);
        // With no ports, or with only locked ones, the semaphore starts with zero permits, so
        // execute waits in acquire.
        _available = new Semaphore(_maxSockets.get());

        _hsm = new PayShield9000Connector(this, pciHsmCompliance);

        initCommandExecutor(ports);
    }

    /**
     * Passes the tester from RealHSMTester for this base to setExchangeError, then registers every
     * port, locked or not, with its own address, limit and timeout.
     */
    void initCommandExecutor(RealHsmPort[] ports) {
        commandExecutor = new HsmCommandExecutor();
        commandExecutor.setExchangeError(RealHSMTester.getInstance(new RealHsmBase[]{this}));
        for (RealHsmPort port : ports) {
            commandExecutor.registerAddress(port._address, port._port, port._maxSockets, port._timeout, port._locked);
        }
    }

    /**
     * The plus one avoids division by zero when idle. Example: power 1 and capacity 4 give 4 / (1
     * + 1) = 2.0 with one busy command and 4.0 when idle, so a higher score means more spare room.
     */
    public double getCurrentLoadingScore() {
        return (double) _power * _maxSockets.get() / (_usedSockets.get() + 1);
    }

    public void setExternalID(int id) {
        _externalID = id;
    }

    public int getExternalID() {
        return _externalID;
    }

    /**
     * Wraps one raw command and returns the replies of the first response group, each decoded from
     * the hex string given by getR into its own byte array.
     */
    public byte[][] execute(byte[] cmd) throws IOException {
        HsmRequestData request = new HsmRequestData();
            request.AddCommand(cmd);

        HsmResponseCollection response = execute(request);

        if (response != null && response.responses != null && response.responses.length > 0) {
            byte[][] res = new byte[response.responses[0].numberOfResponsesReceived][];
            for (int i=0; i<response.responses[0].responses.size(); i++) {
                byte[] data = Util.hexStringToByteArray(response.responses[0].responses.get(i).getR());
                res[i] = new byte[data.length];
                System.arraycopy(data, 0, res[i], 0, data.length);
            }
            return res;
        }
        // Null when the executor gave nothing back, and also when execute(HsmRequestData)
        // swallowed a non-I/O failure.
        return null;
    }

    public HsmResponseCollection execute(HsmRequestData request) throws IOException {
        HsmResponseCollection response = null;
        boolean acquired = false;
        try {
            // If this wait is interrupted, acquired stays false, so finally releases nothing and
            // the generic catch makes the call return null.
            _available.acquire();
            acquired = true;
            _usedSockets.incrementAndGet();
            response = executeCore(request);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path once a permit is held, so the permit and the used-socket count are
            // given back even when the command throws.
            if (acquired) {
                _available.release();
                _usedSockets.decrementAndGet();
            }
        }
        return response;
    }

    private HsmResponseCollection executeCore(HsmRequestData request) throws InterruptedException, IOException {
        return commandExecutor.ExecuteCommand(request);
    }

    /**
     * Takes the port's socket limit off the capacity used for scoring and passes the port's lock
     * flag on to the executor.
     */
    public synchronized void setLocked(RealHsmPort port) {
        _maxSockets.addAndGet(-port._maxSockets);
        commandExecutor.setLockedPort(port._address, port._port, port._locked);
    }

    public boolean isAvailable() {
        return commandExecutor.hasAvaliableNetInterfaces();
    }

    public boolean isAccessible() {
        return commandExecutor.hasAccessibleNetInterfaces();
    }

    public boolean hasInaccessibleNetInterfaces() {
        return commandExecutor.hasInaccessibleNetInterfaces();
    }

    public void testHSM() {
        testHSM(false);
    }

    /**
     * Sends the fixed echo command through the executor's interface test, passing
     * testInaccessibleOnly on unchanged.
     */
    public void testHSM(boolean testInaccessibleOnly) {
        byte[] cmd = getTestEchoCommand();
        commandExecutor.testNetInterfaces(cmd, testInaccessibleOnly);
    }

    void startTester() {
        RealHSMTester.getInstance(new RealHsmBase[]{this}).doTest();
    }

    static byte[] getTestEchoCommand() {
        byte[] data = new byte[] {1, 2, 3, 4, 5, 6, 7};
        return getEchoCommand(data);
    }

    protected byte[] ValidateResponse(byte[] request, byte[] response) throws PayShield9000Exception {
        return HsmCommandExecutor.ValidateResponse(request, response);
    }

    /**
     * Layout: the two ASCII bytes B2, then a four-character length field from
     * Util.intInHexToAsciiString, then the payload. The seven-byte test payload gives 6 + 7 = 13
     * bytes.
     */
    static byte[] getEchoCommand(byte[] payload) {
        byte[] request = new byte[6 + payload.length];
        System.arraycopy("B2".getBytes(), 0, request, 0, 2);
        System.arraycopy(Util.intInHexToAsciiString(payload.length, 4).getBytes(), 0, request, 2, 4);
        System.arraycopy(payload, 0, request, 6, payload.length);
        return request;
    }

    public String getSerialNumber() {
        return _serialNumber;
    }

    public void setSerialNumber(String _serialNumber) {
        this._serialNumber = _serialNumber;
    }

    public long getMask() {
        return _mask;
    }

    public void setMask(long _mask) {
        this._mask = _mask;
    }
}
