/*
 * Writing counterpart of CryptoInputStream: each write updates a MacEngine with the bytes before
 * passing them to the wrapped sink. Close finalizes the engine, closes the sink, then closes the
 * optional closeable while ignoring its IOException, after which getResult returns the value.
 */
package com.rsa.cryptoj.cmp;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public class CryptoOutputStream extends CmsOutputStream{

	private final OutputStream sink;
	private final Closeable closeable;
	private boolean open = true;
	private final MacEngine engine;
	private byte[] result;

	public CryptoOutputStream(OutputStream source, MacEngine engine, Closeable closeable) {
		this.sink = source;
		this.engine = engine;
		this.closeable = closeable;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (!open) throw new IOException("Stream is closed.");
		engine.engineUpdate(b, off, len);
		sink.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (open) {
			// Set first so later writes fail and a repeated close is a no-op, even if
			// engineDoFinal or sink.close throws.
			open = false;
			try {
				result = engine.engineDoFinal();
				sink.close();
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
	public boolean isOpen() {
		return open;
	}
	
	public byte[] getResult() {
		if (open) throw new RuntimeException("Stream is still open");
		return result;
	}

	@Override
	public void write(int b) throws IOException {
		if (!open) throw new IOException("Stream is closed.");
		engine.engineUpdate((byte)b);
		sink.write(b);
	}
}
