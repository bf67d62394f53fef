/*
 * Shows the names of OrderFilterStorage's collections in storage order, so a list position is also
 * the collection index. update redraws the names, the check and the button states on each resume
 * and after each change. The chosen-collection state lives in the storage, and every tap ends by
 * resending the filters.
 */
package ru.zenrenix.www.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.zenrenix.www.OrderFilterStorage;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses.OrderFiltersCollection;

/**
 * The driver's collections of order filters, the chosen one checked. A tap chooses a collection
 * (or, on the chosen one, none) and sends its filters to the server; a long press or "edit" opens
 * it in FilterAct; "delete" removes the chosen one.
 */
public class FilterListAct extends CommonAct {

	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		setContentView(R.layout.filter_list);
		setTextInTextView(R.id.filter_list_title, R.string.filters_title);

		list = (ListView) findViewById(R.id.filter_list_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position serves as the index because update lists the collections in storage
				// order.
				OrderFilterStorage.setCollectionIndex(position);
				OrderFilterStorage.setUserOrderFiltersCollection();
				update();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Unlike "edit", a long press opens any collection, chosen or not.
				OrderFilterStorage.showOrderFilterSettings(position);
				return true;
			}
		});

		findViewById(R.id.filter_list_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderFilterStorage.showOrderFilterSettings(OrderFilterStorage.addOrderFiltersCollection());
			}
		});
		findViewById(R.id.filter_list_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderFilterStorage.showOrderFilterSettings(OrderFilterStorage.getOrderFiltersCollectionIndex());
			}
		});
		findViewById(R.id.filter_list_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the chosen collection, then sends the filters of whatever is chosen
				// afterwards.
				OrderFilterStorage.removeOrderFiltersCollection();
				OrderFilterStorage.setUserOrderFiltersCollection();
				update();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
	}

	private void update() {
		ArrayList<String> names = new ArrayList<String>();
		for (OrderFiltersCollection collection : OrderFilterStorage.getOrderFiltersCollections())
			names.add(collection.getName().length() > 0 ? collection.getName() : getString(R.string.filters_unnamed));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		list.clearChoices();
		// With no collection chosen, none is checked.
		if (OrderFilterStorage.isOrderFiltersCollectionChecked())
			list.setItemChecked(OrderFilterStorage.getOrderFiltersCollectionIndex(), true);

		// without filters from the server there is nothing to set
		boolean allowed = OrderFilterStorage.isExsistOrderFilters();
		if (!allowed)
			setTextInTextView(R.id.filter_list_hint, R.string.filters_none_allowed);
		findViewById(R.id.filter_list_add).setEnabled(allowed);
		// "edit" needs server filters as well as a chosen collection; "delete" needs only the
		// chosen collection.
		findViewById(R.id.filter_list_edit).setEnabled(allowed && OrderFilterStorage.isOrderFiltersCollectionChecked());
		findViewById(R.id.filter_list_delete).setEnabled(OrderFilterStorage.isOrderFiltersCollectionChecked());
	}
}
