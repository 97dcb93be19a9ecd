/*
 * A plain dialog that shows the given message as its title.
 */
package com.daldara.views;

import android.app.Dialog;
import android.content.Context;

public class DaldaRaLoadingDialog extends Dialog {
	public DaldaRaLoadingDialog(Context context, String message) {
		super(context);
		setTitle(message);
	}
}
