/*
 * Opens the collection named by the "index" extra, leaves at once when there is none or it is a
 * system one, and lays out one row per setting. Each row edits a copy of the stored setting, held
 * in params beside its view in rows at the same position. The rows are the allowed settings in
 * use, then always the release time last. "Save" copies each row back into the collection by type,
 * stores all collections and resends only the one in use, so "cancel" leaves the collection as it
 * was.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.DistribOrdersParamsStorage.DistribOrdersParamsEnum;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribCollection;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribOrdersParam;
import ru.zenrenix.www.misc.Enums.CollectionType;

/**
 * One of the driver's distribution collections (the index in DistribOrdersParamsStorage): its
 * name, each setting the server allows (used or not, its values to choose or its number) and the
 * driver's default release time. "Save" stores it and, when it is in use, sends it to the server.
 */
public class DistribOrdersParamsAct extends CommonAct {

	// the settings as edited here, each with the row it is edited in; saved together
	private ArrayList<DistribOrdersParam> params = new ArrayList<DistribOrdersParam>();
	/**
	 * rows.get(i) is the view of params.get(i): addRow appends to both together, and the save loop
	 * pairs them by this shared position.
	 */
	private ArrayList<View> rows = new ArrayList<View>();

	/**
	 * onCreate reads the index back with -1 as the default when the extra is absent.
	 */
	public static void show(Activity activity, int index) {
		activity.startActivity(new Intent(activity, DistribOrdersParamsAct.class).putExtra("index", index));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing())
			return;
		// A missing extra gives -1; any index for which the storage returns null closes the screen
		// before a layout is set.
		final int index = getIntent().getIntExtra("index", -1);
		final DistribCollection collection = DistribOrdersParamsStorage.getDistribOrdersParams(index);
		// System collections are not edited here, so both a bad index and a system one end the
		// activity.
		if (collection == null || collection.isSystem()) {
			finish();
			return;
		}

		setContentView(R.layout.filter_act);
		setTextInTextView(R.id.filter_act_title, R.string.distrib_act_title);
		final EditText name = (EditText) findViewById(R.id.filter_act_name);
		name.setText(collection.getName());

		LinearLayout rowsView = (LinearLayout) findViewById(R.id.filter_act_rows);
		// With no allowed list only the release-time row is shown. Release time is skipped in the
		// loop so that it appears exactly once, and last, even when the allowed list includes it.
		if (DistribOrdersParamsStorage.getDistribOrdersParamsAllowedList() != null)
			for (DistribOrdersParam allowed : DistribOrdersParamsStorage.getDistribOrdersParamsAllowedList())
				if (allowed.use && allowed.type != DistribOrdersParamsEnum.DefaultDriverReleaseTime.getNumber())
					addRow(rowsView, collection.getDistribOrdersParams(allowed.type));
		addRow(rowsView, collection.getDistribOrdersParams(DistribOrdersParamsEnum.DefaultDriverReleaseTime.getNumber()));

		findViewById(R.id.filter_act_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkboxes have no listener, so their states are read only here, on save.
				collection.setName(name.getText().toString().trim());
				// a server's collection once changed is the driver's: the server's next ones do not replace it
				collection.systemType = CollectionType.User.getNumber();
				// Rows are matched to the collection by type, not by position, so the collection's
				// order does not matter.
				for (int i = 0; i < params.size(); i++) {
					DistribOrdersParam saved = collection.getDistribOrdersParams(params.get(i).type);
					saved.use = ((CheckBox) rows.get(i).findViewById(R.id.filter_row_use)).isChecked();
					saved.values = params.get(i).values;
					EditText number = (EditText) rows.get(i).findViewById(R.id.filter_row_number);
					// A row whose number field is visible stores only that number: " 15 " becomes
					// ["15"], and a blank field an empty list, replacing any values copied in.
					if (number.getVisibility() == View.VISIBLE) {
						saved.values = new ArrayList<String>();
						if (number.getText().toString().trim().length() > 0)
							saved.values.add(number.getText().toString().trim());
					}
				}
				// Stored first, then sent, and only when the edited collection is the current one,
				// so editing another collection changes nothing on the server.
				DistribOrdersParamsStorage.save();
				if (index == DistribOrdersParamsStorage.getCurrentIndex())
					DistribOrdersParamsStorage.sendCurrentDistribCollection();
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

	/**
	 * The copy keeps edits out of the stored setting until "Save"; the values are added to a new
	 * list rather than sharing the saved one.
	 */
	private void addRow(LinearLayout rowsView, DistribOrdersParam saved) {
		final DistribOrdersParam param = new DistribOrdersParam(saved.type, saved.use);
		param.values.addAll(saved.values);
		final DistribOrdersParamsEnum type = DistribOrdersParamsEnum.value(param.type);

		View row = getLayoutInflater().inflate(R.layout.filter_row, rowsView, false);
		CheckBox use = (CheckBox) row.findViewById(R.id.filter_row_use);
		use.setText(type.toString());
		use.setChecked(param.use);

		// The type picks the editor: a number field, a bare checkbox, or a tappable summary of the
		// chosen values.
		switch (type) {
			case SourceAddressRadius:
			case SourceTimeLimit:
			case DefaultDriverReleaseTime:
				// a number: radius, minutes to the pickup, minutes to the release
				EditText number = (EditText) row.findViewById(R.id.filter_row_number);
				number.setVisibility(View.VISIBLE);
				number.setText(param.values.isEmpty() ? "" : param.values.get(0));
				break;
			case OECMarket:
			case YandexMarket:
				// used or not, no values
				break;
			default:
				final TextView values = (TextView) row.findViewById(R.id.filter_row_values);
				values.setVisibility(View.VISIBLE);
				// chooseValues refills param.values in place on OK, and the runnable then redraws
				// this summary from the new values.
				values.setText(FilterAct.getValuesText(this, DistribOrdersParamsStorage.getValuesForSettings(type, param.values)));
				values.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passing false allows several values to be chosen at once.
						FilterAct.chooseValues(DistribOrdersParamsAct.this, type.toString(), DistribOrdersParamsStorage.getValuesForSettings(type, param.values), false, param.values, new Runnable() {
							@Override
							public void run() {
								values.setText(FilterAct.getValuesText(DistribOrdersParamsAct.this, DistribOrdersParamsStorage.getValuesForSettings(type, param.values)));
							}
						});
					}
				});
				break;
		}
		// Appended only after the row is set up, keeping params, rows and the on-screen order
		// aligned.
		params.add(param);
		rows.add(row);
		rowsView.addView(row);
	}
}
