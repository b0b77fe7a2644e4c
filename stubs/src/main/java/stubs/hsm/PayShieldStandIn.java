/*
 * Stands in for a Thales payShield 9000 HSM on its host port (TCP). Frames as 003_etp's
 * net/HsmRequestData and net/HsmCommandExecutor do: 2-byte big-endian length, 4-byte header
 * echoed back, then the reply (command code with its second character + 1, 2-character error
 * code, data). Listens on 127.0.0.1 only; the answers are computed by PayShieldCommands.
 */
package stubs.hsm;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayShieldStandIn implements AutoCloseable {

    private final ServerSocket server;
    private final PayShieldCommands commands = new PayShieldCommands();
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

    /** Port 0 takes a free port; see getPort(). */
    public PayShieldStandIn(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "payshield-accept-" + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "payshield-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Several frames may come in one write; each gets its own reply frame. */
    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                int len = in.readUnsignedShort();
                byte[] frame = new byte[len];
                in.readFully(frame);
                if (len < 6)
                    continue;
                byte[] command = new byte[len - 4];
                System.arraycopy(frame, 4, command, 0, command.length);
                byte[] reply = commands.execute(command);
                byte[] buf = new byte[2 + 4 + reply.length];
                buf[0] = (byte) ((4 + reply.length) >>> 8);
                buf[1] = (byte) (4 + reply.length);
                System.arraycopy(frame, 0, buf, 2, 4);
                System.arraycopy(reply, 0, buf, 6, reply.length);
                synchronized (out) {
                    out.write(buf);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // client closed
        } catch (IOException e) {
            // connection dropped
        } finally {
            clients.remove(s);
        }
    }

    /** Stops listening and drops every open connection. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : clients)
            s.close();
    }

    /** Port: first argument, else -Dhsm.port, else 1500. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("hsm.port", 1500);
        PayShieldStandIn hsm = new PayShieldStandIn(port);
        System.out.println("payShield 9000 stand-in listening on 127.0.0.1:" + hsm.getPort() + " (identity LMK)");
        Thread.currentThread().join();
    }
}
