/*
 * An EditText subclass adding nothing beyond the constructor used for layout inflation.
 */
package com.daldara.views.zdy;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class DaldaRaEditText extends EditText {
	public DaldaRaEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
