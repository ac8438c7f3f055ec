/*
 * Binds a Request to the calling thread through a ThreadLocal; startRequest replaces whatever the
 * thread held, and getCurrentRequest is null before a start or after an end.
 */
package com.zoho.instrument;

// Keeps the current request of each thread.
public class InstrumentManager {
	private static final ThreadLocal<Request> CURRENT = new ThreadLocal<Request>();

	public static Request startRequest(Long userId) {
		Request request = new Request(userId);
		CURRENT.set(request);
		return request;
	}

	public static Request getCurrentRequest() {
		return CURRENT.get();
	}

	public static Request endRequest() {
		Request request = CURRENT.get();
		// Removes the thread's entry rather than setting it to null.
		CURRENT.remove();
		return request;
	}
}
