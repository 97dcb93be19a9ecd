/*
 * Keeps whether the user agreed to the policy as one boolean in private shared preferences; a
 * status never saved reads as false.
 */
package com.daldara.tools;

import android.content.Context;

public class DaldaRaPolicyController {
	private static final DaldaRaPolicyController INSTANCE = new DaldaRaPolicyController();

	public static DaldaRaPolicyController instance() {
		return INSTANCE;
	}

	public boolean getPolicyStatus(Context context) {
		return context.getSharedPreferences("daldara_policy", Context.MODE_PRIVATE).getBoolean("agree", false);
	}

	public void savePolicyStatus(Context context, boolean agree) {
		// apply writes to disk in the background, but later reads through the same preferences see
		// the new value at once.
		context.getSharedPreferences("daldara_policy", Context.MODE_PRIVATE).edit().putBoolean("agree", agree).apply();
	}
}
