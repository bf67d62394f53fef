package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;

/**
 * A pick-list: a title with an icon over the items. Picking an item returns its codeReturn as the
 * String extra "codeReturn" to the activity that opened the list with the request code.
 */
public class ListAct extends CommonAct {

	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_ICON = "icon";
	private static final String EXTRA_REQUEST_CODE = "requestCode";

	// The items are handed over here, not in the intent: a ListItem is not Parcelable.
	private static ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();
	// The list on screen (between onResume and onPause), null when none is.
	private static ListAct showed;

	/**
	 * True while a list opened with this request code is on screen.
	 */
	public static boolean isShowed(int requestCode) {
		return showed != null && showed.getIntent().getIntExtra(EXTRA_REQUEST_CODE, -1) == requestCode;
	}

	/**
	 * Opens the list for a result; if a list with the same request code is already on screen, that
	 * one shows the new title and items instead.
	 */
	public static void show(String title, int iconRes, Activity activity, ArrayList<TMDriverClasses.ListItem> list, int requestCode) {
		// Set before both paths, so a reused list and a new one both show these items.
		items = list;
		Intent intent = new Intent(activity, ListAct.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_ICON, iconRes);
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		// A list already on screen takes the new extras and refills. No new result request is
		// made, so the pick still goes to the activity that opened the list first.
		if (isShowed(requestCode)) {
			showed.setIntent(intent);
			showed.fill();
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_act);

		ListView list = (ListView) findViewById(R.id.list_act_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TMDriverClasses.ListItem item = (TMDriverClasses.ListItem) parent.getItemAtPosition(position);
				Intent result = new Intent();
				result.putExtra("codeReturn", item.codeReturn);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		fill();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume, so the list most recently brought to front is the one found.
		showed = this;
	}

	@Override
	protected void onPause() {
		// Cleared only when this is still the registered list, so a newer list resumed before this
		// one paused stays registered.
		if (showed == this)
			showed = null;
		super.onPause();
	}

	/**
	 * Reads the extras from getIntent, so it shows whatever show last set. The ArrayAdapter shows
	 * each item's toString.
	 */
	private void fill() {
		((TextView) findViewById(R.id.list_act_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
		((ImageView) findViewById(R.id.list_act_icon)).setImageResource(getIntent().getIntExtra(EXTRA_ICON, 0));
		((ListView) findViewById(R.id.list_act_list)).setAdapter(
				new ArrayAdapter<TMDriverClasses.ListItem>(this, android.R.layout.simple_list_item_1, items));
	}
}
