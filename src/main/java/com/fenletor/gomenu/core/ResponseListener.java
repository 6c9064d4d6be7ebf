/*
 * Callback contract for reporting a request's failure, success or cancellation.
 */
package com.fenletor.gomenu.core;

public interface ResponseListener {
	public abstract void responseFailed(String result);
	
	public abstract void responseSuccessfully();
	
	public abstract void onCancelled();
	
}
