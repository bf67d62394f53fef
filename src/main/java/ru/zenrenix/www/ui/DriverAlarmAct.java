/*
 * Reads the alarm's extras into fields that the call and map buttons use on click. Each button is
 * shown only when its data is present.
 */
package ru.zenrenix.www.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.www.R;

/**
 * Another driver's alarm pushed by the server (Network starts it with the alarm's Bundle:
 * driverName, driverPhone, crewCode, lat, lon). Offers to call that driver and to see the place on
 * the map.
 */
public class DriverAlarmAct extends CommonAct {

	private String driverPhone;
	private String crewCode;
	private float lat, lon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_alarm);

		// The listeners read the fields at click time, so they use the values set by show.
		findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call(driverPhone);
			}
		});
		findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = new Uri.Builder().scheme("tmnavigator").authority("route")
						.appendQueryParameter("size", "1")
						.appendQueryParameter("lat_0", String.valueOf(lat))
						.appendQueryParameter("lon_0", String.valueOf(lon))
						.appendQueryParameter("name_0", crewCode)
						.build();
				startActivity(new Intent(DriverAlarmAct.this, MapActivity.class).setData(uri));
			}
		});

		show(getIntent());
	}

	private void show(Intent intent) {
		String driverName = intent.getStringExtra("driverName");
		driverPhone = intent.getStringExtra("driverPhone");
		crewCode = intent.getStringExtra("crewCode");
		// Missing coordinates default to 0.
		lat = intent.getFloatExtra("lat", 0);
		lon = intent.getFloatExtra("lon", 0);

		setTextInTextView(R.id.nameText, getString(R.string.drv_info_name) + driverName);
		setTextInTextView(R.id.crewText, getString(R.string.bill_crew) + crewCode);
		setTextInTextView(R.id.phoneText, getString(R.string.alarm_phone) + driverPhone);
		setTextInTextView(R.id.placeText, getString(R.string.alarm_place) + lat + ", " + lon);
		// Calling needs a non-empty phone.
		setViewVisibility(R.id.btnCall, driverPhone != null && driverPhone.length() > 0);
		// The map is hidden only at exactly 0, 0, which is also what missing coordinates give.
		setViewVisibility(R.id.btnMap, lat != 0 || lon != 0);
	}
}
