package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.TcpCMPServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends a CMP request over TCP and returns the response DER. Each message is framed as in RFC 2510
 * section 5.2: a 4-byte length (of what follows), a 1-byte type and the value. The connection waits
 * com.rsa.cryptoj.connect.timeout milliseconds at most (0: no limit), as OCSP and CRL fetching do.
 */
public class TcpTransport implements ByteTransform {

    private static final int PKI_MSG = 0;
    private static final int FINAL_MSG_REP = 5;
    private static final int ERROR_MSG_REP = 6;

    private final TcpCMPServerConfig config;

    public TcpTransport(TcpCMPServerConfig config) {
        this.config = config;
    }

    @Override
    public byte[] transform(byte[] value) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), SystemSettings.getConnectTimeout());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The length counts the type byte as well as the DER, so a 300-byte request is sent
            // with length 301.
            out.writeInt(value.length + 1);
            out.write(PKI_MSG);
            out.write(value);
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            int length = in.readInt();
            // The length includes the type byte, so a value below 1 cannot hold one; this check
            // also keeps the array size below from going negative.
            if (length < 1) {
                throw new CMPException("Invalid TCP message length " + length);
            }
            int type = in.readUnsignedByte();
            byte[] response = new byte[length - 1];
            in.readFully(response);
            // Only types 0 and 5 are returned as DER. Type 6 carries text, which is put into the
            // exception as UTF-8, and any other type is rejected.
            if (type == PKI_MSG || type == FINAL_MSG_REP) {
                return response;
            }
            throw new CMPException(type == ERROR_MSG_REP ? "Server error: " + new String(response, StandardCharsets.UTF_8)
                    : "Unsupported TCP message type " + type);
        } catch (IOException e) {
            // Connect, timeout and short-read failures all surface as CMPException.
            throw new CMPException(e);
        }
    }
}
