/*
 * Stand-in for the phone's HTTP stack on the one point where MicroEmulator's differs: on a phone,
 * HttpConnection.openInputStream gives the reply body whatever the status code, while
 * MicroEmulator's throws for a 4xx or 5xx reply, so the code could never read a 401 as an
 * authorisation error. This hands out MicroEmulator's own http connection with that one method
 * changed. Started with the emulator option --impl standin.HttpErrorBodies.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public final class HttpErrorBodies implements ImplementationInitialization, ConnectorDelegate {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("http", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) throws IOException {
        return open(name, Connector.READ_WRITE, false);
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name, mode, false);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Reply().openConnection(name, mode, timeouts);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        return ((InputConnection) open(name, Connector.READ)).openDataInputStream();
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        return ((OutputConnection) open(name, Connector.WRITE)).openDataOutputStream();
    }

    public InputStream openInputStream(String name) throws IOException {
        return ((InputConnection) open(name, Connector.READ)).openInputStream();
    }

    public OutputStream openOutputStream(String name) throws IOException {
        return ((OutputConnection) open(name, Connector.WRITE)).openOutputStream();
    }

    /** MicroEmulator's http connection, giving the error body where it would throw. */
    static final class Reply extends org.microemu.cldc.http.Connection {
        public InputStream openInputStream() throws IOException {
            try {
                return super.openInputStream();
            } catch (IOException e) {
                InputStream body = ((HttpURLConnection) cn).getErrorStream();
                if (body == null)
                    throw e;
                return body;
            }
        }
    }
}
