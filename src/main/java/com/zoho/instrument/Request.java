package com.zoho.instrument;

import com.zoho.instrument.sql.SQLCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// One request of the back end: its user, whether its transaction timed out, and the SQL calls made for it.
public class Request {
	private final Long userId;
	/**
	 * Volatile so a value written by another thread is seen here; 0 means the transaction has not
	 * timed out.
	 */
	private volatile int txnTimedOut;
	/**
	 * Calls may be added while another thread iterates. The getter returns this live list, not a
	 * copy.
	 */
	private final List<SQLCall> sqlCalls = new CopyOnWriteArrayList<SQLCall>();

	Request(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}

	public int getTxnTimedOut() {
		return txnTimedOut;
	}

	public void setTxnTimedOut(int txnTimedOut) {
		this.txnTimedOut = txnTimedOut;
	}

	public void addSQLCall(SQLCall sqlCall) {
		sqlCalls.add(sqlCall);
	}

	public List<SQLCall> getSQLCalls() {
		return sqlCalls;
	}
}
