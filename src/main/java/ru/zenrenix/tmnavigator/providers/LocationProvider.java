/*
 * Keeps a map of named geographic points plus a list of their names in insertion order. The
 * constructor seeds both with four fixed entries, and addGeoPoint appends a generated name to
 * both, so the list and the map keys stay in step.
 */
package ru.zenrenix.tmnavigator.providers;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import ru.zenrenix.tmnavigator.misc.GeoPointsAtlas;
import ru.zenrenix.www.utils.Logger;

public class LocationProvider {
	public HashMap<String, GeoPoint> mGeoPointStorage;
	private ArrayList<String> mGeoNamesList;
	
	public LocationProvider(Context context){
		super();	
		assignBaseGeoPoints();
		fillGeoNamesList();
	}
	
	/**
	 * Returns a new GeoPoint built from the stored one, not the stored instance itself.
	 */
	public GeoPoint getGeoPoint(String pKey){
		return new GeoPoint(mGeoPointStorage.get(pKey));
	}

	public ArrayList<String> getGeoPointsNames(){
		// Hands out the live list, so later addGeoPoint calls show up in it.
		return mGeoNamesList;
	}	
	
	public String getItemName(int index){
		return mGeoNamesList.get(index);
	}
	
	public void addGeoPoint(IGeoPoint geoPoint){
		// The suffix is map size minus two: with the four seeded entries, the first added point is
		// named TEST_GEOPOINT_2 and the next TEST_GEOPOINT_3.
		int tempname = mGeoPointStorage.size()-2;
		
		mGeoNamesList.add("TEST_GEOPOINT_" + tempname);
		mGeoPointStorage.put("TEST_GEOPOINT_" + tempname, new GeoPoint(geoPoint.getLatitudeE6(),geoPoint.getLongitudeE6()));
		
		Logger.debug("Point added, size is " + mGeoPointStorage.size());
	}

	private void assignBaseGeoPoints(){
		mGeoPointStorage = new HashMap<String, GeoPoint>();
			
		mGeoPointStorage.put(GeoPointsAtlas.BITMASTER, new GeoPoint(56.838234, 53.217350));
		mGeoPointStorage.put(GeoPointsAtlas.MOSCOW, new GeoPoint(55.75027504, 37.61247981));
		mGeoPointStorage.put(GeoPointsAtlas.WASHINGTON, new GeoPoint(38.89611, 77.032042));
		mGeoPointStorage.put(GeoPointsAtlas.TESTPOINTONE, new GeoPoint(56.835234, 53.217350));
	}

	private void fillGeoNamesList(){
		mGeoNamesList = new ArrayList<String>();
		mGeoNamesList.add(GeoPointsAtlas.BITMASTER);
		mGeoNamesList.add(GeoPointsAtlas.MOSCOW);
		mGeoNamesList.add(GeoPointsAtlas.WASHINGTON);
		mGeoNamesList.add(GeoPointsAtlas.TESTPOINTONE);
	}	
}
