/* Stand-in for Google Play services' sign-in button: a plain button. */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {
	public static final int SIZE_STANDARD = 0;

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The size is ignored here; the real button changes its layout.
	 */
	public void setSize(int size) {
	}
}
