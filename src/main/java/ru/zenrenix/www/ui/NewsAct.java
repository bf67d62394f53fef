/*
 * Shows the head and body extras and redraws them when a new intent arrives.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.R;

/**
 * One news item: the extras "head" and "body" that News.showNews puts in.
 */
public class NewsAct extends CommonAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent returning the latest item.
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		setTextInTextView(R.id.headText, intent.getStringExtra("head"));
		setTextInTextView(R.id.bodyText, intent.getStringExtra("body"));
	}
}
