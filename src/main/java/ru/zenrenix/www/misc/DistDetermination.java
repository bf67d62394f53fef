package ru.zenrenix.www.misc;

/**
 * What measures the trip's distance: the satellites (GPS), the car's on-board speed (OBD), or one
 * of them with the other taking over while the first has no fresh data.
 */
public enum DistDetermination {
	/**
	 * For every value exactly one of isFirstGPS and isFirstOnBoard is true.
	 */
	GPS, OnBoard, GPSLaterOnBoard, OnBoardLaterGPS;

	public boolean isFirstGPS() {
		return this == GPS || this == GPSLaterOnBoard;
	}

	public boolean isFirstOnBoard() {
		return this == OnBoard || this == OnBoardLaterGPS;
	}

	public boolean isFirstGPSLaterOnBoard() {
		return this == GPSLaterOnBoard;
	}

	public boolean isFirstOnBoardLaterGPS() {
		return this == OnBoardLaterGPS;
	}
}
