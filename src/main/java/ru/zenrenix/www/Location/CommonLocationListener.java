package ru.zenrenix.www.Location;

import android.content.Context;

/**
 * A location source: it reports to the ChangeLocationListener it was made with.
 */
interface CommonLocationListener {
	void connect(Context context);

	/**
	 * Stops reporting to the listener.
	 */
	void destroy();
}
