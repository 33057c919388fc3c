/*
 * Fetches an encoded CRL over HTTP, either directly or through an HTTP proxy, and returns its raw
 * bytes. download delegates to downloadCrl and logs the outcome when OcspLogger is enabled. It
 * turns any IOException into a null return, so callers must treat null as a failed download rather
 * than expect an exception.
 */
package com.rsa.cryptoj.cmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

final class CrlDownloader {
	private static final OcspLogger LOG = new OcspLogger();

	private static final int BUFFER_SIZE = 1000;

	/**
	 * private constructor to prohibit instantiation
	 */
	private CrlDownloader() {
	}

	/**
	 * Downloads the CRL from a specified URI.
	 * 
	 * @param uri   URI from which to retrieve the CRL
	 * @param proxy optional HTTP proxy
	 * @return byte array containing the encoded CRL, or null if the download
	 *         failed
	 */
	static byte[] download(final URI uri, final URI proxy) {
		if (OcspLogger.isEnabled())
			LOG.log("Trying to download CRL from " + uri);
		byte[] crl = null;

		try {
			crl = downloadCrl(uri, proxy);
			if (OcspLogger.isEnabled())
				LOG.log("CRL downloaded from " + uri);
		} catch (final IOException e) {
			if (OcspLogger.isEnabled())
				LOG.log("Downloading CRL from " + uri + " failed: " + e.getMessage());
		}

		return crl;
	}

	/**
	 * Every IOException, including the short-read one thrown below, is rethrown as a new
	 * IOException that names the URI. The stream is closed in finally whether or not reading
	 * succeeded.
	 */
	private static byte[] downloadCrl(final URI uri, final URI proxy) throws IOException {
		InputStream in = null;
		try {
			final URL url = uri.toURL();
			final HttpURLConnection urlCon;

			if (proxy == null) {
				urlCon = (HttpURLConnection) url.openConnection();
			} else {
				// Only the host and port of the proxy URI are used; its scheme and path play no
				// part.
				final InetSocketAddress proxyAddress = new InetSocketAddress(proxy.getHost(), proxy.getPort());

				urlCon = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, proxyAddress));
			}

			// A configured value of zero skips the call and leaves the connection's own timeout in
			// place.
			if (SystemSettings.getConnectTimeout() != 0) {
				urlCon.setConnectTimeout(SystemSettings.getConnectTimeout());
			}

			in = urlCon.getInputStream();
			final int contentLen = urlCon.getContentLength();

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[BUFFER_SIZE];

			// With a known Content-Length, exactly that many bytes are read, at most BUFFER_SIZE
			// at a time. For example, 2500 bytes arrive as reads of up to 1000, 1000 and 500, and
			// a stream that ends early raises an IOException. Without a length (-1), reading
			// continues to end of stream.
			if (contentLen != -1) {
				int offset = 0;

				while (offset < contentLen) {
					final int read = in.read(buffer, 0, Math.min(buffer.length, contentLen - offset));
					if (read == -1) {
						SecureWipe.wiper.wipe(buffer);
						throw new IOException("Unexpected end of CRL data");
					}
					out.write(buffer, 0, read);
					offset = offset + read;
				}
			} else {
				int len;

				while ((len = in.read(buffer, 0, buffer.length)) != -1) {
					out.write(buffer, 0, len);
				}
			}
			SecureWipe.wiper.wipe(buffer);
			return out.toByteArray();
		} catch (final IOException e) {
			throw new IOException("Could not download CRL from " + uri + ":" + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
				}
			}
		}
	}
}
