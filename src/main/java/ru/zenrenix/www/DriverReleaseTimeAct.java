/*
 * Lets the driver pick one parking from a grid of buttons and enter a number of minutes, then
 * stores that parking and the absolute release time in Core and sends them to the server. onCreate
 * loads the current choice and remaining time from Core, builds a FlipList sized for portrait or
 * landscape, and wires the buttons. refreshParkings rebuilds every parking button on each
 * selection change and on resume, so the highlight follows selectedParkId. Times are kept on the
 * server clock by adding Core.getServerTimeDelta to the device clock.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TableRow;

import com.flurry.android.FlurryAgent;

import java.util.List;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums.ParkColor;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.utils.Utils;

public class DriverReleaseTimeAct extends Activity {
	FlipList flipList;
	EditText editText;
	/**
	 * -1 means no parking is chosen, and OK refuses to submit while the value is negative.
	 */
	private int selectedParkId = -1;
	/**
	 * Seconds left until the stored release time; 0 means it has not been computed yet.
	 */
	private long time = 0;

	public void onCreate(Bundle icicle) {
		this.setTheme(Preferences.getTheme());
		super.onCreate(icicle);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (Preferences.getNoScreenTimeout())
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.driver_release_time);

		// A new instance starts with these defaults, so on creation both values are loaded from
		// Core.
		if (selectedParkId == -1)
			selectedParkId = Core.getDriverReleaseParkId();
		if (time == 0)
			time = (Core.getDriverReleaseTime() - System.currentTimeMillis() - Core.getServerTimeDelta()) / 1000;

		// Orientation 0 uses the portrait row and column preferences, and any other value uses the
		// landscape ones.
		if (getWindowManager().getDefaultDisplay().getOrientation() == 0)
			flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), true, Preferences
					.getPortParkRows(), Preferences.getPortParkCols());
		else
			flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), false, Preferences
					.getLandParkRows(), Preferences.getLandParkCols());

		editText = (EditText) findViewById(R.id.timeEditText);

		// Pre-fills whole minutes only when the field is blank or "0" and time remains. Integer
		// division drops the remainder, so 150 seconds shows "2".
		if ((editText.getText().toString().equals("") || editText.getText().toString().equals("0")) && time > 0)
			editText.setText("" + (time / 60));

		findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Core.alarm();
			}
		});

		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedParkId < 0) {
					Core.showToast(R.string.warn_need_park_id);
				} else {
					String timeStr = editText.getText().toString();
					if (timeStr.equals("") || timeStr.equals("0")) {
						Core.showToast(R.string.warn_need_time);
					} else {
						// Typed minutes become an absolute server-clock time in ms; "15" gives now
						// + delta + 900000.
						long selectedTime = System.currentTimeMillis() + Core.getServerTimeDelta() + Utils.str2Int(timeStr, 0) * 60 * 1000;

						// sendDriverReleaseParkAndTime takes no arguments, so the chosen values
						// are stored in Core before it is called.
						Core.setReleaseParkIdAndTime(selectedParkId, selectedTime);
						Network.getInstance().sendDriverReleaseParkAndTime();
						finish();
					}
				}
			}
		});
		refreshParkings();
	}

	/**
	 * Rebuilds the whole grid between startAdding and finishAdding. Each button carries its
	 * ParkingItem as its tag, and the click handler and setButtonParking read it back.
	 */
	private void refreshParkings() {
		flipList.startAdding();

		List<ParkingItem> list = Core.getParkingList();
		for (int i = 0; i < list.size(); i++) {
			ParkButton parkButton = new ParkButton(this);
			parkButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the selected parking clears the choice and tapping another selects
					// it. The rebuild then leaves only the new choice coloured CurrentPark.
					if (checkButtonState(v))
						selectedParkId = -1;
					else {
						ParkingItem parkingItem = (ParkingItem) v.getTag();
						selectedParkId = parkingItem.id;
					}
					refreshParkings();
				}
			});
			parkButton.setTag(list.get(i));
			setButtonParking(parkButton);
			flipList.addButton(parkButton);
		}
		flipList.finishAdding();
	}

	private void setButtonParking(ParkButton button) {
		ParkingItem parkingItem = (ParkingItem) button.getTag();

		button.setParkName(parkingItem.name);
		// Status reads "cars:orders", so 3 cars and 2 orders shows "3:2".
		button.setParkStat("" + parkingItem.carsCount + ":" + parkingItem.orders.length);
		button.getBackground().setColorFilter(Color.rgb(146, 249, 255), PorterDuff.Mode.MULTIPLY);
		if (parkingItem.id == selectedParkId)
			button.setParkColor(ParkColor.CurrentPark);
		else
			button.setParkColor(ParkColor.NoOrders);
	}

	private boolean checkButtonState(View v) {
		ParkingItem parkingItem = (ParkingItem) v.getTag();
		return parkingItem.id == selectedParkId;
	}

	@Override
	protected void onStart() {
		// When Core has no main context, the whole process ends before this screen starts.
		if (Core.getMainContext() == null)
			System.exit(0);
		super.onStart();
		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has already built the grid, so the first display builds it twice, and later
		// resumes pick up changes in Core's parking list.
		refreshParkings();
	}

	/**
	 * Back closes the screen and the camera key raises the alarm, and both report the key as
	 * handled. Every other key gets the default handling.
	 */
	public boolean onKeyDown(int key_code, KeyEvent event) {
		boolean result = true;

		switch (key_code) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			case KeyEvent.KEYCODE_CAMERA:
				Core.alarm();
				break;
			default:
				result = super.onKeyDown(key_code, event);
				break;
		}

		return result;
	}

}
