/*
 * Part of the stand-in for the phone's Nokia local-message API: the server side of
 * "localmsg://:NAME". Listens on 127.0.0.1:<free port> and publishes the port in the file DIR/NAME
 * (see Connector for DIR); registerWithServiceRegistry() is logged.
 */
package salib.nokia.mid.s40.io;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import com.nokia.mid.s40.io.ServiceArchitectureServerConnection;

/**
 * Serves a localmsg name by binding a free loopback port and writing it to the name's file,
 * refusing the name while a server still answers on the port already published there and closing
 * the socket again if the write fails. acceptAndOpen wraps each accepted socket in a
 * LocalMsgConnection. close runs once and deletes the file only while it still holds this server's
 * port, so a later server's entry under the same name survives.
 */
final class LocalMsgServerConnection
        implements LocalMessageProtocolServerConnection, ServiceArchitectureServerConnection {
    private final String name;
    private final File portFile;
    private final ServerSocket serverSocket;
    private final int port;
    private volatile boolean closed;

    LocalMsgServerConnection(String name) throws IOException {
        this.name = name;
        File dir = Connector.dir();
        dir.mkdirs();
        if (!dir.isDirectory()) {
            throw new IOException("localmsg: cannot create " + dir);
        }
        portFile = new File(dir, name);
        if (isHeldByLiveServer()) {
            throw new IOException("localmsg: name in use: " + name);
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        serverSocket = new ServerSocket(0, 50, lo);
        port = serverSocket.getLocalPort();
        try {
            Connector.writeFile(portFile, Integer.toString(port).getBytes("US-ASCII"));
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        System.out.println("[localmsg] server " + name + " listening on 127.0.0.1:" + port
                + " (" + portFile + ")");
    }

    /**
     * True when DIR/NAME names a port that accepts connections. Note: the probe shows up at that
     * server as a client that connects and closes at once.
     */
    private boolean isHeldByLiveServer() {
        int p = Connector.readPort(portFile);
        if (p <= 0) {
            return false;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), p), 1000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public LocalMessageProtocolConnection acceptAndOpen() throws IOException {
        if (closed) {
            throw new IOException("localmsg: server " + name + " closed");
        }
        Socket s = serverSocket.accept(); // SocketException once close() runs
        return new LocalMsgConnection(s);
    }

    public void registerWithServiceRegistry(String service, String versions, String metaEncoding,
            byte[] metadata) {
        System.out.println("[localmsg] registerWithServiceRegistry " + service + " " + versions
                + " " + metaEncoding + " (" + (metadata == null ? 0 : metadata.length)
                + " bytes)");
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            serverSocket.close();
        } finally {
            if (Connector.readPort(portFile) == port) {
                portFile.delete();
            }
            System.out.println("[localmsg] server " + name + " closed");
        }
    }
}
