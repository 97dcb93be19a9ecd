/*
 * Callback receiving a raw server response body, or null when the request failed.
 */
package com.daldara.interfaces;

public interface DaldaRaWebResult {
	void result(String res);
}
