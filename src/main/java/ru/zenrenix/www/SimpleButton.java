package ru.zenrenix.www;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list-row button under the name that misc/ListAdapter imports; it is view.SimpleButton.
 */
public class SimpleButton extends ru.zenrenix.www.view.SimpleButton {

	/**
	 * The constructors pass straight to view.SimpleButton; the two-argument one is the one layout
	 * inflation calls.
	 */
	public SimpleButton(Context context) {
		super(context);
	}

	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
