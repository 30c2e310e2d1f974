/*
 * Callback interface with a single no-argument upgrade hook.
 */
package de.obvovan.lib.kompost.task;

public interface AppUpgrader {
	public void onUpgrade();
}
