/*
 * Sends an encoded CMP message to the configured server with an HTTP POST and returns the raw
 * response body. The constructor rejects a null URL and any protocol other than http or https, so
 * transform relies on both. Each transform call opens a new connection, writes the whole request,
 * reads the reply to end of stream, then closes both streams and disconnects.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpTransport implements ByteTransform {

    private final HttpCMPServerConfig config;

    public HttpTransport(HttpCMPServerConfig config) {
        this.config = config;

        if (this.config.getUrl() == null) {
            throw new CMPException("URL cannot be null");
        }

        // Only http and https URLs can be handled by this transport.
        if (!this.config.getUrl().getProtocol().equals("http")
                && !this.config.getUrl().getProtocol().equals("https")) {
            throw new CMPException(
                    "Transport implementation only support http and https protocol");
        }
    }

    @Override
    public byte[] transform(byte[] value) {

        HttpURLConnection connection = null;
        OutputStream dos = null;
        BufferedInputStream inputStream = null;

        try {

            connection = (HttpURLConnection) config.getUrl().openConnection();

            // The cast is valid only because the protocol is https. Without a configured factory
            // the connection keeps its default.
            if (config.getUrl().getProtocol().equals("https") && config.getSslSocketFactory() != null) {
                HttpsURLConnection sslCon = (HttpsURLConnection) connection;
                sslCon.setSSLSocketFactory(config.getSslSocketFactory());
            }

            // Marks the body as a CMP message for the server.
            connection.addRequestProperty("Content-Type", "application/pkixcmp");
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);

            dos = new BufferedOutputStream(connection.getOutputStream(), 8192);
            dos.write(value);
            dos.flush();
            // HttpURLConnection throws IOException here for an error status, and that ends up as a
            // CMPException.
            inputStream = new BufferedInputStream(connection.getInputStream(),
                    8192);

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            int inputByte;
            // Reads byte by byte from the buffered stream until -1 marks the end of the response.
            while (-1 != (inputByte = inputStream.read())) {

                response.write(inputByte);
            }

            return response.toByteArray();
        } catch (IOException e) {
            // Every I/O failure, from connecting to reading, becomes an unchecked CMPException.
            throw new CMPException(e);
        } finally {

            // Close failures are ignored so that they neither replace the returned body nor hide
            // an earlier exception.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ignore) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }

            if (connection != null) {
                connection.disconnect();
            }

        }
    }
}
