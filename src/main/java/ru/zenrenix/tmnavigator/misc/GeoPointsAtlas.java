/*
 * String keys under which LocationProvider stores and lists its built-in points.
 */
package ru.zenrenix.tmnavigator.misc;

public class GeoPointsAtlas {
	public static final String BITMASTER = "Bitmaster";
	public static final String MOSCOW = "Moscow";
	public static final String WASHINGTON = "Washington";
	
	public static final String TESTPOINTONE = "TEST_GEOPOINT_1";
}
