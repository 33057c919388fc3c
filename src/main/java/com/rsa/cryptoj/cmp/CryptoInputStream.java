/*
 * Wraps an input stream so that every byte read is also fed to a MacEngine. Closing finalizes the
 * engine, closes the source, then closes the optional closeable while ignoring its IOException;
 * only after that does getResult return the computed value.
 */
package com.rsa.cryptoj.cmp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class CryptoInputStream extends CmsInputStream{

	private final InputStream source;
	private final Closeable closeable;
	private boolean open = true;
	private MacEngine engine;
	private byte[] result;
	
	public CryptoInputStream(InputStream source, MacEngine engine, Closeable closeable) {
		this.source = source;
		this.engine = engine;
		this.closeable = closeable;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() throws IOException {
		if (open) {
			// Cleared before finalizing, so a failing engineDoFinal or source.close still leaves
			// the stream closed; a second close then does nothing and result stays null.
			open = false;
			try {
				result = engine.engineDoFinal();
				source.close();
			} finally {
				if (closeable != null) {
					try {
						closeable.close();
					} catch (IOException e1) {
					}
				}
			}
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (!open) throw new IOException("Stream is closed.");
		int n = source.read(b, off, len);
		if (n == -1)
			return -1;
		// Only the n bytes actually read go to the engine, so a short read of 3 bytes into a
		// 10-byte buffer updates it with 3 bytes.
		engine.engineUpdate(b, off, n);
		return n;
	}
	
	public byte[] getResult() {
		if (open) throw new RuntimeException("Channel is still open");
		return result;
	}

	@Override
	public int read() throws IOException {
		if (!open) throw new IOException("Stream is closed.");
		int n = source.read();
		if (n == -1)
			return -1;
		engine.engineUpdate((byte)n);
		return n;
	}

}
