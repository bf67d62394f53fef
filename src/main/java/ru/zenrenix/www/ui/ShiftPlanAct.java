/*
 * Shows the shifts on sale for one day, held by Shifts, lets the driver page by day and asks
 * before buying one. Paging shows the ShiftPlan loading dialog, sends a plan request for the new
 * day and sets planHandler on Network. That handler closes the dialog and calls update, which
 * redraws the date, the Prev button and the list from Shifts. Each step starts from
 * Shifts.getPlanDateUnix, that is, from the plan last received, not from the day last asked for.
 */
package ru.zenrenix.www.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Shifts;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.utils.Utils;

/**
 * The shifts on sale for one day (Shifts plan), paged by day. A tap buys the shift; the result
 * comes back through Shifts.showBuyResult.
 */
public class ShiftPlanAct extends CommonAct {

	/**
	 * Seconds in one day, 86400. For a plan at server time T, Next asks for T + 86400 and Prev for
	 * T − 86400.
	 */
	private static final int DAY_SEC = 24 * 60 * 60;

	private ListAdapter listAdapter;
	/** Size of the values in a shift's text, that of the date above the list. */
	private int valueTextSize;

	/**
	 * Bound to the looper of the thread that constructs the activity; any message ends the wait.
	 */
	private Handler planHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).close();
			update();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shift_plan);

		valueTextSize = (int) ((TextView) findViewById(R.id.dateText)).getTextSize();

		ListView listView = (ListView) findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No check runs before the question; every row can be offered for purchase.
				askBuy(Shifts.getIdPlan(position));
			}
		});

		findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One day back from the plan's own date.
				requestDay(Shifts.getPlanDateUnix() - DAY_SEC);
			}
		});
		findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestDay(Shifts.getPlanDateUnix() + DAY_SEC);
			}
		});

		update();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		update();
	}

	@Override
	protected void onDestroy() {
		// Closes a loading dialog still open from an unanswered plan request.
		LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).close();
		super.onDestroy();
	}

	/** day: the server's unix time of the day, as the plan came with it. */
	private void requestDay(int day) {
		LoadingDialog.getInstance(LoadingDialog.DialogType.ShiftPlan).show(this);
		Network.getInstance().sendShiftPlanReq(day);
		Network.getInstance().setShiftsPlanHandler(planHandler);
	}

	private void askBuy(final int shiftId) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.shift_buy_question)
				.setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						Network.getInstance().sendBuyShift(shiftId);
					}
				})
				.setNegativeButton(R.string.s_no, null)
				.create();
		setAlertDialog(dialog);
		dialog.show();
	}

	private void update() {
		// The plan's time goes through Utils.unixTime2LocalSec and is multiplied by 1000 to get
		// the milliseconds Date needs.
		long dayLocalSec = Utils.unixTime2LocalSec(Shifts.getPlanDateUnix());
		setTextInTextView(R.id.dateText, DateFormat.getDateFormat(this).format(new Date(dayLocalSec * 1000L)));
		// Days before the one shown are past once it has begun.
		findViewById(R.id.btnPrev).setEnabled(dayLocalSec > System.currentTimeMillis() / 1000);

		listAdapter.notifyDataSetChanged();
		TextView noDataText = (TextView) findViewById(R.id.noDataText);
		// Position -1 gives the text for the empty-list view; only its visibility depends on
		// getPlanCount.
		noDataText.setText(Shifts.getTextPlan(-1, valueTextSize));
		setViewVisibility(noDataText, Shifts.getPlanCount() == 0);
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Shifts.getPlanCount();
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
			((TextView) row.findViewById(R.id.text)).setText(Shifts.getTextPlan(position, valueTextSize));
			return row;
		}
	}
}
