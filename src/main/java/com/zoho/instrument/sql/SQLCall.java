/*
 * Measures one SQL call. start snapshots the socket's byte counters and the clock, and complete
 * stores the elapsed milliseconds, the byte differences and any error, then adds the call to the
 * request that was current when the call was constructed. A call must be started before it is
 * completed, or its time and bytes are measured from zero.
 */
package com.zoho.instrument.sql;

import com.zoho.cp.MeteredSocket;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.sql.SQLException;

// One measured SQL call: its time and the bytes over its connection's socket, recorded on the request it was made for.
public class SQLCall {
	private final MeteredSocket socket;
	private final String sql;
	private final String clusterIp;
	private final Long userId;
	/**
	 * Captured on the constructing thread, so the call goes to that thread's request even if it
	 * completes on another thread; it is null outside a request, and the call is then recorded
	 * nowhere.
	 */
	private final Request request = InstrumentManager.getCurrentRequest();
	private long startNanos;
	private long startBytesWritten;
	private long startBytesRead;
	private boolean completed;
	private long time;
	private long bytesWritten;
	private long bytesRead;
	private SQLException exception;

	private SQLCall(MeteredSocket socket, String sql, String clusterIp, Long userId) {
		this.socket = socket;
		this.sql = sql;
		this.clusterIp = clusterIp;
		this.userId = userId;
	}

	public static SQLCall newInstance(MeteredSocket socket, String sql, String clusterIp, Long userId) {
		return new SQLCall(socket, sql, clusterIp, userId);
	}

	public void start() {
		startBytesWritten = socket.getBytesWritten();
		startBytesRead = socket.getBytesRead();
		startNanos = System.nanoTime();
	}

	public void complete() {
		complete(null);
	}

	public synchronized void complete(SQLException exc) {
		// Only the first completion counts; later ones, with or without an exception, change
		// nothing and add no duplicate to the request.
		if (completed) {
			return;
		}
		completed = true;
		// Whole milliseconds, truncated: 2,500,000 ns gives 2.
		time = (System.nanoTime() - startNanos) / 1000000;
		bytesWritten = socket.getBytesWritten() - startBytesWritten;
		bytesRead = socket.getBytesRead() - startBytesRead;
		exception = exc;
		if (request != null) {
			request.addSQLCall(this);
		}
	}

	public String getSql() {
		return sql;
	}

	public String getClusterIp() {
		return clusterIp;
	}

	public Long getUserId() {
		return userId;
	}

	public long getTime() {
		return time;
	}

	public long getBytesWritten() {
		return bytesWritten;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public SQLException getException() {
		return exception;
	}
}
