/*
 * Stand-in for a CMP-over-TCP server, which cannot be had here: it takes requests in the TCP framing of
 * RFC 2510 section 5.2 on a loopback port and passes their DER to an HTTP CMP server, framing its answers.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Relays one framed pkiMsg per connection to the HTTP server at the URL. */
public final class CmpTcpRelay implements Closeable, Runnable {

    private final ServerSocket server;
    private final HttpTransport http;

    public CmpTcpRelay(URL target) throws IOException {
        http = new HttpTransport(new HttpCMPServerConfig(target, null));
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "cmp-tcp-relay");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] message = new byte[in.readInt() - 1];
                int type = in.readUnsignedByte();
                in.readFully(message);
                int answerType = 0;
                byte[] answer;
                try {
                    if (type != 0) {
                        throw new CMPException("Unsupported message type " + type);
                    }
                    answer = http.transform(message);
                } catch (CMPException e) {
                    answerType = 6;
                    answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                }
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(answer.length + 1);
                out.write(answerType);
                out.write(answer);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // The connection is dropped; the relay goes on with the next one until closed.
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
