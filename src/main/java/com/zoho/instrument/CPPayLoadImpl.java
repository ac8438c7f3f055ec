package com.zoho.instrument;

import com.zoho.cp.instrument.CPPayLoad;

// Gives WrappedStatement the user id of the current request, which it loads by this class's name.
public class CPPayLoadImpl implements CPPayLoad {
	@Override
	public Long getUserId() {
		Request request = InstrumentManager.getCurrentRequest();
		// Outside any request the id is 0, but a request started with a null user id gives null.
		return request == null ? Long.valueOf(0) : request.getUserId();
	}
}
