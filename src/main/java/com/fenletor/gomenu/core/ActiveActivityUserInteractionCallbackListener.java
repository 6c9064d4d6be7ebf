/*
 * Callback for user interaction; IdleTimer implements it to restart its idle countdown.
 */
package com.fenletor.gomenu.core;

public interface ActiveActivityUserInteractionCallbackListener {

	public void activeActivityUserInteractionOccurred();
	
}
