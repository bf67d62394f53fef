package ru.zenrenix.www.Location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import ru.zenrenix.www.interfaces.ChangeLocationListener;
import ru.zenrenix.www.utils.Logger;

/**
 * Positions fused by Google Play services. Without them installed the user is asked to install
 * or update them; when the fused provider cannot be used the manager falls back to the device's
 * own providers.
 */
class MyGoogleApiService extends StandartLocationService {
	private static final String GOOGLE_SERVICES_PACKAGE = "com.google.android.gms";
	private static final String FUSED_PROVIDER = "fused";

	MyGoogleApiService(Context context, ChangeLocationListener listener) {
		super(context, listener);
	}

	@Override
	public void connect(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_SERVICES_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// true: Play services are not installed, so the user may be asked to install them.
			listener.onConnectionFailed(true);
			return;
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// The fused provider is asked through the plain LocationManager.
			listen(FUSED_PROVIDER);
		} catch (Exception e) {
			Logger.error(e);
			// Cleared so destroy() does not remove updates from a manager that never listened.
			locationManager = null;
			listener.onConnectionFailed(false);
		}
	}
}
