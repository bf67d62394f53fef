package ru.zenrenix.www.Location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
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
 * Positions fused by Google Play services. Without them installed the user is asked to install
 * or update them; when the fused provider cannot be used the manager falls back to the device's
 * own providers.
 */
class MyGoogleApiService implements CommonLocationListener {
	private static final String GOOGLE_SERVICES_PACKAGE = "com.google.android.gms";
	private static final String FUSED_PROVIDER = "fused";

	private ChangeLocationListener listener;
	private LocationManager locationManager;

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

	MyGoogleApiService(Context context, ChangeLocationListener listener) {
		this.listener = listener;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void connect(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_SERVICES_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onConnectionFailed(true);
			return;
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			locationManager.requestLocationUpdates(FUSED_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
			if (Build.VERSION.SDK_INT >= 24) {
				gnssCallback = new GnssStatus.Callback() {
					@Override
					public void onSatelliteStatusChanged(GnssStatus status) {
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
		} catch (Exception e) {
			Logger.error(e);
			locationManager = null;
			listener.onConnectionFailed(false);
		}
	}

	@Override
	public void destroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			if (gnssCallback != null)
				locationManager.unregisterGnssStatusCallback(gnssCallback);
			locationManager = null;
		}
	}
}
