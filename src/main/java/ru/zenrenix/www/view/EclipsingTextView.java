package ru.zenrenix.www.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of a list row (an address, a client's name) that never grows the row: what does not fit
 * into its lines (maxLines of the layout, 2 when the layout sets none) ends with an ellipsis.
 */
public class EclipsingTextView extends TextView {

	public EclipsingTextView(Context context) {
		super(context);
		init();
	}

	public EclipsingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EclipsingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// TextView reports Integer.MAX_VALUE when the layout sets no maxLines; zero or less is
		// treated the same way, and both get two lines.
		if (getMaxLines() <= 0 || getMaxLines() == Integer.MAX_VALUE)
			setMaxLines(2);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
