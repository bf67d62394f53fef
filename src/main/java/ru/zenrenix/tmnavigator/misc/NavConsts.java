/*
 * Shared activity request codes, intent extra keys and map tile settings; LocationActivity reads
 * and returns its chosen name under EXTRA_GEONAMES.
 */
package ru.zenrenix.tmnavigator.misc;

public class NavConsts {
	public static final int REQUEST_CODE_GEONAMES = 1;
	public static final int REQUEST_CODE_ORDER = 2;
	public static final int REQUEST_CODE_ROUTE = 3;
	public static final String EXTRA_GEONAMES = "extrageonames";
	public static final String EXTRA_ORDERINFO= "extraorderinfo";	
	public static final String EXTRA_ROUTEINFO= "extrarouteinfo";
	public static final String EXTRA_TERMINATE_NAV = "terminatenav";
	
	public static final int MAX_ZOOM_LVL_YANDEX_MAP = 17;
	public static final int TILE_SIZE = 256;
}
