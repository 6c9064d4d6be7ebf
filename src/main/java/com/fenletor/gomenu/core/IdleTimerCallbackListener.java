/*
 * Receives the timeout from IdleTimer once its countdown elapses without interaction.
 */
package com.fenletor.gomenu.core;

public interface IdleTimerCallbackListener {

	public void idleTimeoutOccurred();
	
}
