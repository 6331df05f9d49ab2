/*
 * Runs a one-shot HTTP server on a free loopback port in a background thread and sends a PUT to a
 * URL naming that port. The server reads the request headers up to the blank line, then reads the
 * two-byte body, then answers 200. The client must report that status code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

/** B3: the metadata PUT goes to the port its Location names. */
public class HttpPutConnectionTest {

    @Test(timeout = 20000)
    public void putsToTheUrlsPort() throws Exception {
        // Port 0 asks for any free port, and a backlog of 1 suffices for the single expected
        // connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread answer = new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads header lines until the empty line that ends them; a null from readLine
                // would throw and end the thread without an answer.
                while (!in.readLine().isEmpty()) {
                }
                // Consumes the body announced by Content-Length 2 before replying.
                in.read(new char[2]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        HttpPutConnection put = new HttpPutConnection("http://127.0.0.1:" + server.getLocalPort() + "/edit/1");
        put.addHeader("Content-Length", "2");
        OutputStream out = put.openOutputStream();
        out.write("hi".getBytes());
        out.flush();
        // The status is read only after the body is flushed; the 20-second timeout bounds a hang
        // if no answer arrives.
        assertEquals(200, put.getResponseCode());
        put.close();
        server.close();
    }
}
