package ru.zenrenix.www.obdii;

import ru.zenrenix.www.interfaces.ResultListener;

/**
 * The car's on-board diagnostics (OBD-II): it hands the speed it reads (km/h, an Integer) to the
 * speed listener.
 */
public class OBDManager {
	/**
	 * One listener for the whole app. Setting one replaces the previous one, and null clears it.
	 */
	private static ResultListener speedListener;

	public static void setSpeedListener(ResultListener listener) {
		speedListener = listener;
	}
}
