/*
 * Counts the bytes that pass through the socket's input and output streams, keeping one read total
 * and one write total per socket in AtomicLongs so that several threads and several stream
 * wrappers can add to them at once. Each call to getInputStream or getOutputStream returns a new
 * filter over the socket's own stream, and every such filter adds to the same two counters.
 */
package com.zoho.cp;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

// A socket that counts every byte read from it and written to it.
public class MeteredSocket extends Socket {
	private final AtomicLong bytesRead = new AtomicLong();
	private final AtomicLong bytesWritten = new AtomicLong();

	@Override
	public InputStream getInputStream() throws IOException {
		return new FilterInputStream(super.getInputStream()) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				// read() returns -1 at end of stream, which is not a byte and is not counted.
				if (b >= 0) {
					bytesRead.incrementAndGet();
				}
				return b;
			}
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				// Both -1 (end of stream) and 0 are skipped; FilterInputStream.read(byte[]) routes
				// through this method, so whole-array reads are counted too.
				if (n > 0) {
					bytesRead.addAndGet(n);
				}
				return n;
			}
		};
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return new FilterOutputStream(super.getOutputStream()) {
			@Override
			public void write(int b) throws IOException {
				// The count is added only after the write returns, so a write that throws adds
				// nothing. FilterOutputStream.write(byte[]) calls this three-argument form, so
				// each array write is counted once, by len.
				out.write(b);
				bytesWritten.incrementAndGet();
			}
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				bytesWritten.addAndGet(len);
			}
		};
	}

	public long getBytesRead() {
		return bytesRead.get();
	}

	public long getBytesWritten() {
		return bytesWritten.get();
	}
}
