package ru.zenrenix.www.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Plain button inside a list row: it takes no focus, so the row keeps its own click, and it
 * ignores a second click within 500 ms, so one tap sends one request.
 */
public class SimpleButton extends Button {
	private long lastClickTime = 0;

	public SimpleButton(Context context) {
		super(context);
		init();
	}

	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SimpleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A focusable button would take the touch focus from its row, and the row's own click
		// would stop firing.
		setFocusable(false);
	}

	@Override
	public boolean performClick() {
		// uptimeMillis does not jump with the wall clock. A click 500 ms or less after the last
		// accepted one is dropped and reports false.
		if (SystemClock.uptimeMillis() - lastClickTime > 500) {
			lastClickTime = SystemClock.uptimeMillis();
			return super.performClick();
		}
		return false;
	}
}
