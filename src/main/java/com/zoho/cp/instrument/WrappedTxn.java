package com.zoho.cp.instrument;

import com.zoho.cp.Txn;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

public class WrappedTxn extends Txn 
{
	/**
	 * Captured once, when the transaction is created, from the current request; stays null if none
	 * is active then.
	 */
	private Request  request = InstrumentManager.getCurrentRequest();
	
	public WrappedTxn(int transactionTimeout) 
	{
		super(transactionTimeout);
	}
	
	@Override
	public boolean timedOut()
	{
		boolean timedOut = super.timedOut();
		
		if (request != null)
		{
			// Set whenever this check runs, whatever super.timedOut() returned.
			request.setTxnTimedOut(1);
		}
		
		return(timedOut);
	}
}
