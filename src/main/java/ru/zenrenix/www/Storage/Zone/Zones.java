package ru.zenrenix.www.Storage.Zone;

import java.util.ArrayList;

import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Utils;

/**
 * A set of zones, looked up by id or by a point inside a zone.
 */
public class Zones extends ArrayList<TMDriverClasses.Zone> {

	/**
	 * Null when no zone has this id.
	 */
	public TMDriverClasses.Zone getById(int id) {
		for (TMDriverClasses.Zone z : this) {
			if (z.id == id)
				return z;
		}
		return null;
	}

	/** The first zone whose border holds the point. */
	public TMDriverClasses.Zone getByCoords(Double lat, Double lon) {
		// Zones are tried in list order, so where zones overlap the earlier one wins; null when
		// none holds the point.
		for (TMDriverClasses.Zone z : this) {
			if (Utils.isPointInPolygon(z.coords, lat, lon))
				return z;
		}
		return null;
	}
}
