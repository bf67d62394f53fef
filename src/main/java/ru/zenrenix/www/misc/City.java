package ru.zenrenix.www.misc;

import java.util.ArrayList;

public class City {
	public int id;
	public String name;
	public ArrayList<TMDriverClasses.MapPoint> points = new ArrayList<TMDriverClasses.MapPoint>();

	/**
	 * The copy has its own list of points, so clearing or filling this city's list later does not
	 * change the copy.
	 */
	@Override
	public City clone() {
		City city = new City();
		city.id = this.id;
		city.name = this.name;
		// Only the list is new; the MapPoint objects in it are shared with this city.
		city.points = new ArrayList<TMDriverClasses.MapPoint>(this.points);
		return city;
	}
}
