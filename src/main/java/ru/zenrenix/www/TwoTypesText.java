package ru.zenrenix.www;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * A text of two types of pieces: captions (the first type, plain) and values (the second type,
 * bold), with warnings (bold red lines) at its top. Captions given as resources end with ": ",
 * as the callers' text captions do.
 */
public class TwoTypesText {
	private Context context;
	/**
	 * getSpannable returns this builder itself, not a copy, so text added later still shows in it.
	 */
	private final SpannableStringBuilder text = new SpannableStringBuilder();

	public TwoTypesText() {
		this(Core.getMainContext());
	}

	public TwoTypesText(Context context) {
		this.context = context;
	}

	public void addFirst(String s) {
		text.append(s);
	}

	public void addFirst(int resId) {
		// A resource "Sum" becomes "Sum: ".
		addFirst(context.getString(resId) + ": ");
	}

	public void addFirstType(String s) {
		addFirst(s);
	}

	/** A caption that opens a new section: an empty line before it, its value on the next line. */
	public void addFirstWithCarryColon(int resId) {
		addFirst("\n\n" + context.getString(resId) + ":\n");
	}

	/** A caption on the next line, its value after it on the same line. */
	public void addFirstWithOneCarry(int resId) {
		addFirst("\n" + context.getString(resId) + ": ");
	}

	/** A caption-typed note on a line of its own under the value before it. */
	public void addFirstWithOneCarryInStart(String s) {
		addFirst("\n" + s);
	}

	public void addSecond(String s) {
		append(s, new StyleSpan(Typeface.BOLD));
	}

	public void addSecond(int resId) {
		addSecond(context.getString(resId));
	}

	public void addSecondType(String s) {
		addSecond(s);
	}

	public void addSecond(String s, int color) {
		append(s, new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
	}

	/** part: a part of the value above it (the sum split by payment), drawn smaller. */
	public void addSecond(String s, boolean part) {
		if (part)
			append(s, new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(0.85f));
		else
			addSecond(s);
	}

	public void addWarning(String s) {
		// The "\n" is inside the bold red spans, and each warning takes its own line.
		append(s + "\n", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(context.getResources().getColor(R.color.c_red_text)));
	}

	public Spannable getSpannable() {
		return text;
	}

	/**
	 * Only resource-based adds made after this call use the new context; the returned text is
	 * unchanged.
	 */
	public Spannable getResultSpannable(Context context) {
		this.context = context;
		return getSpannable();
	}

	private void append(String s, Object... spans) {
		// start is read before the append, so the spans cover just s, e.g. a text of length 10
		// plus "42" spans 10 to 12.
		int start = text.length();
		text.append(s);
		for (Object span : spans)
			text.setSpan(span, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
