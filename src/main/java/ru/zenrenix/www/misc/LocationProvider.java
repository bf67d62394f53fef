package ru.zenrenix.www.misc;

/**
 * The source of a position sent to the server; constantValue is the byte sent with it.
 */
public enum LocationProvider {
	/**
	 * The constant values go to the server; keep them when adding providers.
	 */
	standardNetwork(0), standardGPS(1), googleApiGPS(2), googleApiUnknown(3);

	public final int constantValue;

	LocationProvider(int constantValue) {
		this.constantValue = constantValue;
	}
}
