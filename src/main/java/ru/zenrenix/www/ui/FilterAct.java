/*
 * Edits one collection of order filters. onCreate builds one working OrderFilter per allowed
 * filter that passes checkAvailability, copying its use and values from the collection's matching
 * filter. The checkbox listener and the value chooser change these objects directly. "Save" then
 * puts the whole working list into the collection, stores it, and resends it when this collection
 * is the chosen one. The static getValuesText and chooseValues also serve DistribOrdersParamsAct.
 */
package ru.zenrenix.www.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.OrderFilterStorage;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;
import ru.zenrenix.www.misc.TMDriverClasses.OrderFilter;
import ru.zenrenix.www.misc.TMDriverClasses.OrderFiltersCollection;

/**
 * One collection of order filters (the extra "index" of OrderFilterStorage): its name and, for
 * each filter the server allows, whether it is used and its values (zones, parks or a distance).
 * "Save" stores the collection and, when it is the chosen one, sends its filters to the server.
 */
public class FilterAct extends CommonAct {

	// the filters as edited here; the collection takes them on save
	private ArrayList<OrderFilter> filters = new ArrayList<OrderFilter>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		final int index = getIntent().getIntExtra("index", -1);
		// An index outside the stored collections, including the default -1, closes the screen
		// before a layout is set.
		if (index < 0 || index >= OrderFilterStorage.getOrderFiltersCollections().size()) {
			finish();
			return;
		}
		final OrderFiltersCollection collection = OrderFilterStorage.getOrderFiltersCollections().get(index);

		setContentView(R.layout.filter_act);
		setTextInTextView(R.id.filter_act_title, R.string.filters_title);
		final EditText name = (EditText) findViewById(R.id.filter_act_name);
		name.setText(collection.getName());

		LinearLayout rows = (LinearLayout) findViewById(R.id.filter_act_rows);
		// With no server filters no rows are made, and saving then stores an empty filter list.
		if (OrderFilterStorage.isExsistOrderFilters()) {
			for (OrderFilter allowed : OrderFilterStorage.getFiltersAllowedList()) {
				if (!OrderFilterStorage.checkAvailability(allowed))
					continue;
				OrderFilter filter = new OrderFilter();
				filter.type = allowed.type;
				// The collection's filter is found through indexOf, so it rests on how OrderFilter
				// defines equality. When none matches, the filter starts unused with no values.
				int i = collection.filters.indexOf(allowed);
				if (i > -1) {
					filter.use = collection.filters.get(i).use;
					filter.values.addAll(collection.filters.get(i).values);
				}
				filters.add(filter);
				addRow(rows, filter, allowed);
			}
		}

		findViewById(R.id.filter_act_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collection.setName(name.getText().toString().trim());
				// The list is replaced whole, so filters that are not allowed or not available now
				// are dropped from the collection.
				collection.filters = filters;
				OrderFilterStorage.save();
				// Only the chosen collection goes to the server; the others are just stored.
				if (index == OrderFilterStorage.getOrderFiltersCollectionIndex())
					OrderFilterStorage.setUserOrderFiltersCollection();
				finish();
			}
		});
		findViewById(R.id.filter_act_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void addRow(LinearLayout rows, final OrderFilter filter, final OrderFilter allowed) {
		View row = getLayoutInflater().inflate(R.layout.filter_row, rows, false);
		final String title = getFilterTitle(filter.type);
		CheckBox use = (CheckBox) row.findViewById(R.id.filter_row_use);
		use.setText(title);
		use.setChecked(filter.use);
		// Writes to the working filter at once, but it reaches the collection only through "Save".
		use.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				filter.use = isChecked;
			}
		});

		final TextView values = (TextView) row.findViewById(R.id.filter_row_values);
		values.setVisibility(View.VISIBLE);
		values.setText(getValuesText(this, getItems(filter, allowed)));
		values.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Distance takes a single value; zones and parks take several.
				chooseValues(FilterAct.this, title, getItems(filter, allowed), filter.type == Enums.OrderFiltersEnum.Distance, filter.values, new Runnable() {
					@Override
					public void run() {
						values.setText(getValuesText(FilterAct.this, getItems(filter, allowed)));
					}
				});
			}
		});
		rows.addView(row);
	}

	// a distance is one of those the server sends; zones and parks are those the app knows
	private static ArrayList<ListItem> getItems(OrderFilter filter, OrderFilter allowed) {
		if (filter.type != Enums.OrderFiltersEnum.Distance)
			return OrderFilterStorage.getValuesForSettings(filter.type, filter.values);
		// Distance items: id i, name and codeReturn the server's value, checked when already
		// chosen. With allowed ["1","3","5"] and values ["3"], item 1 is checked; choosing item 2
		// stores "5", not "2".
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < allowed.values.size(); i++) {
			ListItem item = new ListItem(i, allowed.values.get(i), filter.values.contains(allowed.values.get(i)));
			item.codeReturn = allowed.values.get(i);
			items.add(item);
		}
		return items;
	}

	private String getFilterTitle(Enums.OrderFiltersEnum type) {
		switch (type) {
			case SourceZones:
				return getString(R.string.distrib_source_zones);
			case DestZones:
				return getString(R.string.distrib_dest_zones);
			case SourceParks:
				return getString(R.string.distrib_source_parks);
			case DestParks:
				return getString(R.string.distrib_dest_parks);
			case Distance:
				return getString(R.string.filters_distance);
			default:
				return type.toString();
		}
	}

	/**
	 * The names of the checked items, or "nothing chosen".
	 */
	static String getValuesText(CommonAct activity, ArrayList<ListItem> items) {
		// Items A (checked), B and C (checked) give "A, C".
		StringBuilder text = new StringBuilder();
		for (ListItem item : items)
			if (item.enabled)
				text.append(text.length() > 0 ? ", " : "").append(item.name);
		return text.length() > 0 ? text.toString() : activity.getString(R.string.filters_not_chosen);
	}

	/**
	 * Lets the driver check the items (only one when single); on OK values takes those of the
	 * checked ones (an item's codeReturn, or its id when it has none) and done runs.
	 */
	static void chooseValues(CommonAct activity, String title, final ArrayList<ListItem> items, boolean single,
							 final ArrayList<String> values, final Runnable done) {
		String[] names = new String[items.size()];
		final boolean[] checked = new boolean[items.size()];
		// -1 when nothing is checked, so the single-choice list opens with no selection; with
		// several checked, the first one is selected.
		int checkedItem = -1;
		for (int i = 0; i < items.size(); i++) {
			names[i] = items.get(i).name;
			checked[i] = items.get(i).enabled;
			if (checked[i] && checkedItem < 0)
				checkedItem = i;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title);
		if (single) {
			builder.setSingleChoiceItems(names, checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Single mode keeps exactly the tapped index checked in the shared array.
					for (int i = 0; i < checked.length; i++)
						checked[i] = i == which;
				}
			});
		} else {
			builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// The dialog updates the same array it was given, so this write keeps the two
					// in step.
					checked[which] = isChecked;
				}
			});
		}
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// values change only on OK; cancel keeps the old ones and does not run done.
				values.clear();
				for (int i = 0; i < items.size(); i++)
					if (checked[i])
						values.add(items.get(i).codeReturn != null ? items.get(i).codeReturn : String.valueOf(items.get(i).id));
				done.run();
			}
		});
		builder.setNegativeButton(R.string.s_cancel, null);
		activity.setAlertDialog(builder.show());
	}
}
