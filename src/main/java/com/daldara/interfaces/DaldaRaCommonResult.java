/*
 * Two-outcome callback carrying either a success payload or a failure message as text.
 */
package com.daldara.interfaces;

public interface DaldaRaCommonResult {
	void onSuccess(String info);

	void onFailed(String info);
}
