/*
 * Shows one day of the driver's order history held by Orders, with that day's date and total, and
 * lets the driver step to the previous or next day or pick a date. Each day change shows the
 * OrderHist loading dialog and passes historyHandler to an Orders request. When that handler gets
 * a message, it closes the dialog and calls update, which redraws the list and header from
 * Orders.getOrdersHistoryList. The list adapter reads that shared list on every call and keeps no
 * copy, so the screen shows whatever Orders holds at redraw time.
 */
package ru.zenrenix.www.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.utils.Utils;

/**
 * The driver's orders of one day (Orders.getOrdersHistoryList) and their total, paged by day or
 * picked by date. A tap opens the order.
 */
public class OrderHistAct extends CommonAct {

	/**
	 * Created in onCreate before the first update; update calls notifyDataSetChanged on it, so
	 * update cannot run before onCreate has set it.
	 */
	private ListAdapter listAdapter;

	/**
	 * Built with no looper argument, so it is bound to the looper of the thread that constructs
	 * the activity. Any message, whatever it contains, is taken as the end of the pending history
	 * request.
	 */
	private Handler historyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).close();
			update();
		}
	};

	/**
	 * REORDER_TO_FRONT brings a running instance forward instead of stacking a second one; that
	 * instance then gets onNewIntent, which refreshes it.
	 */
	public static void show(Context context) {
		Intent intent = new Intent(context, OrderHistAct.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_hist);

		ListView listView = (ListView) findViewById(R.id.list);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position goes straight through as the index into the history list,
				// matching getItemId, which also returns the position.
				Orders.showHistoryOrder(OrderHistAct.this, position);
			}
		});

		findViewById(R.id.btnPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before the request is sent, so it is already up when
				// historyHandler closes it.
				LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).show(OrderHistAct.this);
				Orders.sendOrdersHistoryReqPrevDay(historyHandler);
			}
		});
		findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).show(OrderHistAct.this);
				Orders.sendOrdersHistoryReqNextDay(historyHandler);
			}
		});
		findViewById(R.id.dateText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate();
			}
		});

		// Draws whatever history Orders already holds; with none, only the no-data text is shown.
		update();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent carries no data, so only the display is refreshed.
		update();
	}

	@Override
	protected void onDestroy() {
		// Closes a loading dialog left open by a request that has not been answered, so the dialog
		// does not outlive this screen.
		LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).close();
		super.onDestroy();
	}

	private void pickDate() {
		// Starts at today when no history is loaded. Otherwise it starts at the shown day: the
		// history's time goes through Utils.unixTime2LocalSec and is multiplied by 1000 to get
		// milliseconds.
		final Calendar calendar = Calendar.getInstance();
		if (Orders.getOrdersHistoryList() != null) {
			calendar.setTimeInMillis(Utils.unixTime2LocalSec(Orders.getOrdersHistoryList().getTime()) * 1000L);
		}
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// Hour, minute and second are zeroed so that the request names the start of the
				// chosen day.
				calendar.set(year, month, dayOfMonth, 0, 0, 0);
				LoadingDialog.getInstance(LoadingDialog.DialogType.OrderHist).show(OrderHistAct.this);
				Orders.sendOrdersHistoryReqDate(Utils.date2UnixTime(calendar.getTime()), historyHandler);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	private void update() {
		listAdapter.notifyDataSetChanged();
		OrdersHistoryList history = Orders.getOrdersHistoryList();
		// A null history, meaning nothing is loaded, counts as empty and shows the no-data text.
		// The date, sum and Next button are then left as they were.
		int count = history == null ? 0 : history.size();
		setViewVisibility(R.id.noDataText, count == 0);
		if (history == null) {
			return;
		}

		// Seconds from Utils.unixTime2LocalSec, times 1000, give the milliseconds Date needs; the
		// date is formatted in the device's date format.
		long dayLocalSec = Utils.unixTime2LocalSec(history.getTime());
		setTextInTextView(R.id.dateText, DateFormat.getDateFormat(this).format(new Date(dayLocalSec * 1000L)));
		setTextInTextView(R.id.sumText, getString(R.string.s_summ) + ": " + Utils.amnt2Str(history.getSum()));
		// No later day has orders yet.
		findViewById(R.id.btnNext).setEnabled(Utils.unixTime2LocalSec(history.getNextDayTime()) <= System.currentTimeMillis() / 1000);
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The ListView may ask at any time, so each call reads the current history; null gives
			// 0 rows.
			return Orders.getOrdersHistoryList() == null ? 0 : Orders.getOrdersHistoryList().size();
		}

		@Override
		public Object getItem(int position) {
			// Only called for positions below getCount, which is 0 while the history is null.
			return Orders.getOrdersHistoryList().getByIndex(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				// A recycled row is reused as it is; only its text is set below.
				row = getLayoutInflater().inflate(R.layout.order_hist_row, parent, false);
			}
			((TextView) row.findViewById(R.id.text)).setText(
					Orders.getTextForHist(Orders.getOrdersHistoryList().getByIndex(position), OrderHistAct.this));
			return row;
		}
	}
}
