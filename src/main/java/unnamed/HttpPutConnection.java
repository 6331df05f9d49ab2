/*
 * Sends an HTTP/1.1 PUT request over a raw socket connection and parses the response by hand. The
 * constructor opens the socket and starts the request line and Host header in headerBuffer, and
 * addHeader appends more headers. openOutputStream then sends the buffered header block and
 * returns the stream for the body. getResponseCode or openInputStream reads the whole response
 * until end of stream, parses the status code and headers, and exposes the remaining bytes as the
 * body. Calls must follow that order, because headerBuffer is reused to collect the response once
 * the headers are sent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class HttpPutConnection implements Connection {

    private SocketConnection connection = null;
    private OutputStream out = null;
    private InputStream input = null;
    private ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();

    private byte[] buffer = null;
    private int pos = -1;

    private int responseCode = -1;
    private String[] responseHeaders = null;

    private static final byte[] HTTP_PREFIX 
            = "http://".getBytes();
    private static final byte[] PUT_METHOD
            = "PUT ".getBytes();
    private static final byte[] HTTP_VERSION
            = " HTTP/1.1\r\n".getBytes();
    private static final byte[] HOST_HEADER
            = "Host: ".getBytes();
    private static final byte[] HEADER_SEP
            = ": ".getBytes();
    private static final byte[] CRLF
            = "\r\n".getBytes();

    public HttpPutConnection(String httpUrl) throws IOException {
        int pathStart = httpUrl.indexOf('/', HTTP_PREFIX.length);
        String host = httpUrl.substring(HTTP_PREFIX.length, pathStart);
        String resource = httpUrl.substring(pathStart);
        String socketUrl = "socket://" + host + (host.indexOf(':') == -1 ? ":80" : "");
        Log.debug("[HttpPutConnection.HttpPutConnection] opening '" + socketUrl + "'");
        connection = (SocketConnection) javax.microedition.io.Connector.open(socketUrl);
        headerBuffer.write(PUT_METHOD);
        headerBuffer.write(resource.getBytes());
        headerBuffer.write(HTTP_VERSION);
        headerBuffer.write(HOST_HEADER);
        headerBuffer.write(host.getBytes());
        headerBuffer.write(CRLF);
    }

    /**
     * Only headers added before openOutputStream are sent; later ones would land in the buffer
     * that collects the response.
     */
    public final void addHeader(final String key, final String value) {
        try {
            headerBuffer.write(key.getBytes());
            headerBuffer.write(HEADER_SEP);
            headerBuffer.write(value.getBytes());
            headerBuffer.write(CRLF);
        } catch (IOException ioe) { }
    }

    public final InputStream openInputStream() throws IOException {
        try {
            if (responseCode == -1) {
                readResponse();
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            Log.debug("[HttpPutConnection.openInputStream] some exception " + e);
        }
        return input;
    }

    public final OutputStream openOutputStream() throws IOException {
        if (out != null) {
            return out;
        }
        try {
            out = connection.openOutputStream();
            Log.debug("[HttpPutConnection.writeHeaders] " + headerBuffer.toString());            
            // The extra CRLF after the header block is the empty line that ends the headers, and
            // the reset empties headerBuffer so readResponse can reuse it.
            if (headerBuffer.size() > 0) {
                out.write(headerBuffer.toByteArray());
                out.write(CRLF);
                headerBuffer.reset();
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {

        }
        
        return out;
    }

    public final int getResponseCode() throws IOException {
        if (responseCode == -1) {
            readResponse();
        }
        return responseCode;
    }

    /**
     * Each close runs in its own try block, so a failure in one does not skip the others.
     */
    public final void close() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }

        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }

        input = null;
        out = null;
        connection = null;
    }

    /**
     * Reads until the server ends the stream, so the whole response is held in memory before
     * anything is parsed.
     */
    private void readResponse() throws IOException {

        try {
            input = connection.openInputStream();
            
            buffer = new byte[256];

            int r;
            while ((r = input.read(buffer)) != -1) {
                headerBuffer.write(buffer, 0, r);
            }
            input.close();

            buffer = headerBuffer.toByteArray();
            Log.debug("[HttpPutConnection.readResponse] " + headerBuffer.toString());

            pos = 0;
            // The status code is the text between the first two spaces of the status line, so
            // "HTTP/1.1 201 Created" gives 201.
            while (buffer[pos] != ' ') {
                pos++;
            }
            int responseCodeIndex = ++pos;
            while (buffer[pos] != ' ') {
                pos++;
            }

            responseCode = Integer.parseInt(new String(buffer, responseCodeIndex, pos - responseCodeIndex));
            Log.debug("[HttpPutConnection.readResponse] responseCode=" + responseCode);
            while (buffer[pos] != '\n') {
                pos++;
            }
            pos++;

            // The headers start after the status line's '\n', and pos ends just past the blank
            // line, at the first body byte.
            responseHeaders = parseHeaders(0);
            for (int i = 0; i < responseHeaders.length; i += 2) {
                System.out.println("[" + i + "] " + responseHeaders[i] + ": " + responseHeaders[i+1]);
            }

            input = new ByteArrayInputStream(buffer, pos, buffer.length - pos);
        } catch (IOException ioe) {
            // Any other exception, such as an index past the end of a malformed response, is
            // caught and ignored, so responseCode can stay -1.
            throw ioe;
        } catch (Exception e) {
            
        }
    }

    /**
     * Each call parses one "name: value" line, assuming ": " and CRLF, and then recurses with n
     * two higher. The blank line allocates an array of exactly n slots, and each level fills its
     * own pair as the calls return, so two headers give a four-slot array in received order.
     */
    private String[] parseHeaders(int n) {
        if (buffer[pos] == '\r' && buffer[pos + 1] == '\n') {
            pos += 2;
            return new String[n];
        }
        int nameStart = pos;
        while (buffer[pos] != ':') {
            pos++;
        }
        String name = new String(buffer, nameStart, pos - nameStart);
        Log.debug("[HttpPutConnection.parseHeaders] name=" + name);
        pos += 2;
        int valueStart = pos;
        while (buffer[pos] != '\r') {
            pos++;
        }
        String value = new String(buffer, valueStart, pos - valueStart);
        Log.debug("[HttpPutConnection.parseHeaders] value=" + value);
        pos += 2;
        String[] headers = parseHeaders( n + 2 );
        headers[n++] = name;
        headers[n] = value;
        return headers;
    }

}
