/*
 * Callback that receives account details as JSON after a successful login.
 */
package com.daldara.interfaces;

import org.json.JSONObject;

public interface DaldaRaCallBack {
	void onLoginSuccess(JSONObject info);
}
