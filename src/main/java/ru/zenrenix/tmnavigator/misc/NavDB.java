/*
 * Stores and reads the navigator's default map centre and zoom in the private "navdata"
 * preferences. When nothing is stored, reads fall back to the latitude and longitude string
 * resources, and to zoom 16. Saves ignore zero values and commit synchronously through the single
 * editor made in the constructor. getGeoPoint first looks for a centre kept in an older pixel
 * format. If one is found, it converts it with TileSystem at its stored zoom, moves that zoom to
 * the new key and deletes the old keys.
 */
package ru.zenrenix.tmnavigator.misc;

import android.content.Context;
import android.content.SharedPreferences;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

/**
 * Класс для работы с настройками навигатора
 */
public class NavDB {

	private static final String DEF_LATITUDE = "def_latitude";
	private static final String DEF_LONGITUDE = "def_longitude";
	private static final String DEF_ZOOM = "def_zoom";

	private Context context;
	private SharedPreferences sharedPreferences;
	/**
	 * One editor is created once and reused by every save and removal below, and each write is
	 * committed at once.
	 */
	private SharedPreferences.Editor sharedPreferencesEditor;

	public NavDB(Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences("navdata", Context.MODE_PRIVATE);
		sharedPreferencesEditor = sharedPreferences.edit();
	}

	public void saveDefaultLat(float latitude) {
		// A zero latitude is treated as "no value", so it never overwrites a stored centre.
		if (latitude != 0) {
			sharedPreferencesEditor.putFloat(DEF_LATITUDE, latitude).commit();
		}
	}

	public void saveDefaultLon(float longitude) {
		if (longitude != 0) {
			sharedPreferencesEditor.putFloat(DEF_LONGITUDE, longitude).commit();
		}
	}

	public float getDefaultLon() {
		return Utils.str2Float(context.getString(R.string.def_longitude), 0);
	}

	private float getDefaultLat() {
		return Utils.str2Float(context.getString(R.string.def_latitude), 0);
	}

	public IGeoPoint getGeoPoint() {
		if (isExistOldSave()) {
			return getGeoPointByOldSave();
		}

		// The fallback is computed from the resource on every call, even when a saved value
		// exists.
		float lat = sharedPreferences.getFloat(DEF_LATITUDE, getDefaultLat());
		float lon = sharedPreferences.getFloat(DEF_LONGITUDE, getDefaultLon());

		return new GeoPoint(lat, lon);
	}

	public boolean saveDefZoom(int zoom) {
		if (zoom != 0) {
			return sharedPreferencesEditor.putInt(DEF_ZOOM, zoom).commit();
		}
		return false;
	}

	public int getDefZoom() {
		// 16 is returned until a non-zero zoom has been saved.
		return sharedPreferences.getInt(DEF_ZOOM, 16);
	}

	/**
	 * Проверяет, сохранены ли координаты в старом формате
	 */
	private boolean isExistOldSave() {
		// Only "lat_def" is checked, so the old format counts as present whenever that key exists.
		return sharedPreferences.contains("lat_def");
	}

	/**
	 * Получает сохраненный центр в старом формате и конвертирует его в Geopoint,
	 * удаляет настройки от старого формата
	 */
	private IGeoPoint getGeoPointByOldSave() {
		int latDef = sharedPreferences.getInt("lat_def", 10868716);
		int lonDef = sharedPreferences.getInt("lon_def", 5153683);
		int zoom = sharedPreferences.getInt("zoom_def", 16);

		// The old zoom becomes the new default zoom, but only if it is non-zero.
		saveDefZoom(zoom);

		// Removing the old keys makes isExistOldSave false from now on, so the conversion runs
		// only once.
		sharedPreferencesEditor.remove("lat_def").commit();
		sharedPreferencesEditor.remove("lon_def").commit();
		sharedPreferencesEditor.remove("zoom_def").commit();

		// The old values are used as pixel X and Y at the old zoom level; passing null as the
		// reuse argument makes osmdroid allocate a new GeoPoint.
		return TileSystem.PixelXYToLatLong(latDef, lonDef, zoom, null);
	}

}
