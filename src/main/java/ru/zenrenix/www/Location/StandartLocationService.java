/*
 * Forwards positions from the device's location providers, and on API 24 and later the number of
 * satellites used in the fix, to the ChangeLocationListener. connect finds the LocationManager and
 * calls listen for the GPS and network providers that exist. listen requests updates on the main
 * looper and registers at most one GNSS status callback. destroy undoes both and clears the
 * manager, so connect can run again.
 */
package ru.zenrenix.www.Location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ru.zenrenix.www.interfaces.ChangeLocationListener;
import ru.zenrenix.www.utils.Logger;

/**
 * The device's own location providers: satellites, and the network (cells, Wi-Fi) as the
 * GPSLocationManager's settings allow.
 */
class StandartLocationService implements CommonLocationListener {
	protected ChangeLocationListener listener;
	protected LocationManager locationManager;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(location, true);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private GnssStatus.Callback gnssCallback;

	StandartLocationService(Context context, ChangeLocationListener listener) {
		this.listener = listener;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void connect(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Without a LocationManager nothing is registered.
		if (locationManager == null)
			return;
		// One try covers both providers: if GPS throws (for example, without permission), the
		// exception is logged and network is never requested.
		try {
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (locationManager.getProvider(provider) != null)
					listen(provider);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/** Asks the provider for every position, and the satellites for their count. */
	@SuppressLint("MissingPermission")
	protected void listen(String provider) {
		// A minimum time and distance of 0 deliver every update, and callbacks run on the main
		// thread.
		locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		// The null check keeps a second listen call, for the network provider, from adding a
		// second callback.
		if (Build.VERSION.SDK_INT >= 24 && gnssCallback == null) {
			gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					// Only satellites used in the fix count: 9 visible with 6 used reports 6.
					int used = 0;
					for (int i = 0; i < status.getSatelliteCount(); i++) {
						if (status.usedInFix(i))
							used++;
					}
					listener.onChangedSatellitesCount(used);
				}
			};
			locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
		}
	}

	@Override
	public void destroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			if (gnssCallback != null)
				locationManager.unregisterGnssStatusCallback(gnssCallback);
			// Cleared so a later listen registers a fresh callback.
			gnssCallback = null;
			locationManager = null;
		}
	}
}
