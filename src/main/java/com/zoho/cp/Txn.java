package com.zoho.cp;

import java.util.Timer;
import java.util.TimerTask;

// A transaction's timeout: run on a shared timer when the timeout passes, unless cancel() stops it first.
public class Txn extends TimerTask {
	/**
	 * Daemon thread, so pending timeouts never keep the JVM alive.
	 */
	private static final Timer TIMER = new Timer("Txn timeout", true);

	private volatile boolean timeoutPassed;

	public Txn(int transactionTimeout) {
		// Seconds are widened to long before multiplying: 3,000,000 s is 3,000,000,000 ms, past
		// int range.
		TIMER.schedule(this, transactionTimeout * 1000L);
	}

	@Override
	public void run() {
		timeoutPassed = true;
		timedOut();
	}

	public boolean timedOut() {
		return timeoutPassed;
	}
}
