/*
 * Lists the crews at the park given by Core.getCrewsListParkId and refreshes as the server
 * answers. While the screen is resumed, a CrudeTimer asks Network for park info whenever the
 * server is connected. Network answers through the registered handler, which re-reads
 * Core.getParkingCrews and redraws the list. The activity registers itself with Core, and its
 * handler with Network, in onCreate, and clears both only when finishing. Tapping a row opens
 * personal messages for that crew's name.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.TMDriverClasses.CarListItem;

public class CrewsListAct extends Activity {

	Activity context;
	ListView listView;

	private ArrayList<CarListItem> list;
	private ListAdapter listAdapter;

	/**
	 * Any message triggers a refresh, whatever it holds; the handler registers itself again with
	 * Network every time.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Network.getInstance().setParkingCrewsHandler(handler);
			update();
		}
	};

	/**
	 * Runs only between onResume and onPause. Ticks while the server is not connected send
	 * nothing.
	 */
	private CrudeTimer timer = new CrudeTimer(5000) {
		public void onTick() {
			if (Network.getInstance().getConnectionServerState() == Network.SERVER_CONNECTED) {
				Network.getInstance().sendParkInfoReq(Core.getCrewsListParkId());
			}
		}
	};


	@Override
	protected void onCreate(Bundle icicle) {
		setTheme(Preferences.getTheme());
		super.onCreate(icicle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (Preferences.getNoScreenTimeout()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		context = this;
		setContentView(R.layout.simple_list);


		Core.setCrewsListActivity(this);

		listView = (ListView)findViewById(R.id.list);
		TextView caption = (TextView)findViewById(R.id.captionText);
		caption.setText(getString(R.string.s_crews_from_park));

		// The list has to be set before the adapter is attached, because getCount reads it
		// directly.
		list = Core.getParkingCrews();
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListOnItemClickListener());

		// Filling the view before registering the handler means a server reply cannot arrive
		// before the first draw.
		update();
		Network.getInstance().setParkingCrewsHandler(handler);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		update();
	}

	private void update() {

		// The field is re-pointed at whatever Core now holds; the adapter reads the field, so
		// notifyDataSetChanged shows the new list.
		list = Core.getParkingCrews();
		listAdapter.notifyDataSetChanged();

		TextView tv = (TextView)(findViewById(R.id.noDataText));
		String noCrewsText = getString(R.string.s_no_crews);
		// An empty list shows the no-crews text in place of rows.
		if(list.size() == 0) {

			tv.setVisibility(View.VISIBLE);
			tv.setText(noCrewsText);

		} else {

			tv.setVisibility(View.GONE);

		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		timer.start();
	}


	@Override
	protected void onPause() {
		super.onPause();

		timer.stop();
		// Only a real finish clears the registrations; a pause that keeps the activity alive still
		// lets Network deliver updates.
		if (isFinishing()) {
			Core.setCrewsListActivity(null);
			Network.getInstance().setParkingCrewsHandler(null);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA: {
				Core.alarm();
				result = true;
				break;
			}
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	private class ListAdapter extends BaseAdapter {

		public int		getCount()			{ return list.size(); }
		/**
		 * Returns null; getView and the click listener index the list directly instead.
		 */
		public Object	getItem(int position)	{ return null; }
		public long		getItemId(int position)	{ return position; }

		public View		getView(final int position, View convertView, ViewGroup parent) {
			View		row = convertView;
			// Reused rows are refilled below, so stale text from a recycled row never stays.
			if(row == null) {
				LayoutInflater li = context.getLayoutInflater();
				row = li.inflate(R.layout.simple_list_1row, null);
			}

			final String online = getString(R.string.s_online);

			TextView tv = (TextView)row.findViewById(R.id.text);
			if (list.get(position).online) {
				// An online crew gets the s_online string appended directly to its name.
				tv.setText(list.get(position).name + online);
			} else {
				tv.setText(list.get(position).name);
			}

			return row;
		}
	}

	private class ListOnItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Guards against a tap on a row that a shorter refreshed list no longer has.
			if(pos < list.size()) {
				DrvMessages.showPersonalMessages(list.get(pos).name);
			}
		}
	}

	protected void onStart() {
		// With no main context in Core the process exits before the session starts.
		if (Core.getMainContext() == null) {
			System.exit(0);
		}

		super.onStart();
		FlurryAgent.onStartSession(this, "");
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
