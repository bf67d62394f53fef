/*
 * Lists the distribution collections held by DistribOrdersParamsStorage, one check mark for the
 * one in use. update rebuilds items and the adapter on each resume and after every change. The
 * click handlers index items by position but pass each item's id to the storage as the collection
 * index. The storage's current index is the shared state that the checks and the edit and delete
 * buttons follow.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;

/**
 * The collections of order distribution settings (DistribOrdersParamsStorage.getListItems): off,
 * the dispatcher's, the server's and the driver's own, the one in use checked. A tap puts a
 * collection in use and sends it to the server; a long press or "edit" opens one of the driver's
 * in DistribOrdersParamsAct; "delete" removes the one in use.
 */
public class DistribOrdersParamsListAct extends CommonAct {

	/**
	 * Set in onCreate; update gives it a new adapter each time.
	 */
	private ListView list;
	/**
	 * Replaced by update, so the listeners always see the list the adapter now shows.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();

	public static void show(Activity activity) {
		activity.startActivity(new Intent(activity, DistribOrdersParamsListAct.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		setContentView(R.layout.filter_list);
		setTextInTextView(R.id.filter_list_title, R.string.distrib_list_title);

		list = (ListView) findViewById(R.id.filter_list_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item's id, not its position, is the collection index, because the list order
				// need not match the storage's indices.
				DistribOrdersParamsStorage.setCurrentIndex(items.get(position).id);
				DistribOrdersParamsStorage.sendCurrentDistribCollection();
				update();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A system collection opens nothing, yet the press is still consumed by returning
				// true, so no plain click follows it.
				if (isEditable(items.get(position).id))
					DistribOrdersParamsStorage.showDistribSettings(items.get(position).id);
				return true;
			}
		});

		findViewById(R.id.filter_list_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new collection's index, returned by the storage, opens its editor straight
				// away.
				DistribOrdersParamsStorage.showDistribSettings(DistribOrdersParamsStorage.addDistribOrdersParamsCollection());
			}
		});
		findViewById(R.id.filter_list_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enabled by update only when the current collection is editable.
				DistribOrdersParamsStorage.showDistribSettings(DistribOrdersParamsStorage.getCurrentIndex());
			}
		});
		findViewById(R.id.filter_list_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the current collection and sends whatever the storage now has as
				// current.
				DistribOrdersParamsStorage.removeDistribOrdersCollection(DistribOrdersParamsStorage.getCurrentIndex());
				DistribOrdersParamsStorage.sendCurrentDistribCollection();
				update();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes after returning from the editor, so renamed or changed collections show.
		update();
	}

	// off and the dispatcher's settings are the system's, not the driver's
	private static boolean isEditable(int index) {
		// The null check keeps an unknown index from failing; such an index counts as not
		// editable.
		return DistribOrdersParamsStorage.getDistribOrdersParams(index) != null && !DistribOrdersParamsStorage.getDistribOrdersParams(index).isSystem();
	}

	private void update() {
		items = DistribOrdersParamsStorage.getListItems();
		list.setAdapter(new ArrayAdapter<ListItem>(this, android.R.layout.simple_list_item_single_choice, items));
		// In single-choice mode each setItemChecked replaces the previous check, so if several
		// items are enabled the last one stays checked.
		list.clearChoices();
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).enabled)
				list.setItemChecked(i, true);

		boolean editable = isEditable(DistribOrdersParamsStorage.getCurrentIndex());
		// Adding depends on the storage allowing a driver's own collection, not on which one is
		// current.
		findViewById(R.id.filter_list_add).setEnabled(DistribOrdersParamsStorage.isCanSetNotSystemDistrib());
		findViewById(R.id.filter_list_edit).setEnabled(editable);
		findViewById(R.id.filter_list_delete).setEnabled(editable);
	}
}
