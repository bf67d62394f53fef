/*
 * Lists the driver's shift history held by Shifts and offers to sell back any shift that
 * Shifts.canSellShiftHist allows. While it exists, the activity is registered through
 * Shifts.setShiftHistAct, and onDestroy clears it. Both the rows and the empty-list text come from
 * Shifts.getTextHist and are laid out for the current orientation.
 */
package ru.zenrenix.www.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.Shifts;
import ru.zenrenix.www.Network.Network;

/**
 * The driver's bought shifts (Shifts history). A tap on one that can still be returned sells it
 * back; Shifts.showSellResult closes this screen when it was.
 */
public class ShiftHistAct extends CommonAct {

	private ListAdapter listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shift_hist);

		ListView listView = (ListView) findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on other shifts do nothing. The sale request gets the shift's id from
				// Shifts, not the list position.
				if (Shifts.canSellShiftHist(position)) {
					askSell(Shifts.getIdHist(position));
				}
			}
		});

		// onDestroy clears this registration with null.
		Shifts.setShiftHistAct(this);
		update();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		update();
	}

	@Override
	protected void onDestroy() {
		Shifts.setShiftHistAct(null);
		super.onDestroy();
	}

	private void askSell(final int shiftId) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.shift_sell_question)
				.setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Only sends the request; this screen's list is not changed here.
						Network.getInstance().sendSellShift(shiftId);
					}
				})
				.setNegativeButton(R.string.s_no, null)
				.create();
		setAlertDialog(dialog);
		dialog.show();
	}

	private void update() {
		listAdapter.notifyDataSetChanged();
		TextView noDataText = (TextView) findViewById(R.id.noDataText);
		// Position -1 gives the text for the empty-list view. The text is set on every update, and
		// only its visibility depends on getHistCount.
		noDataText.setText(Shifts.getTextHist(-1, isVertical()));
		setViewVisibility(noDataText, Shifts.getHistCount() == 0);
	}

	/** Portrait: each value on its own line under its label. */
	private boolean isVertical() {
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Shifts.getHistCount();
		}

		@Override
		public Object getItem(int position) {
			// Rows are drawn from Shifts by position, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.shift_row, parent, false);
			}
			((TextView) row.findViewById(R.id.text)).setText(Shifts.getTextHist(position, isVertical()));
			return row;
		}
	}
}
