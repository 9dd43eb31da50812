/*
 * Receives status text and a signal that awaited data is ready.
 */
package com.sellaza.lux.plugin;

public interface PluginListener {
	public void informUser(String message);

	public void dataReady();
}
