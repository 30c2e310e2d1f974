/*
 * Generic callback receiving one result, such as BasePrefs' Boolean outcome.
 */
package de.obvovan.lib.kompost.task;

public interface ResultReceiver<T> {
	public void onResult(T _result);
}
