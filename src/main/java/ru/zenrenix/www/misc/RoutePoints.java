package ru.zenrenix.www.misc;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The points of an order route, in driving order.
 */
public class RoutePoints extends ArrayList<RoutePoint> {

	public RoutePoints() {
		super();
	}

	public RoutePoints(int capacity) {
		super(capacity);
	}

	public RoutePoints(Collection<RoutePoint> points) {
		super(points);
	}

	/**
	 * This matches by RoutePoint.equals: name, coordinates, type and part order.
	 */
	public boolean checkExist(RoutePoint point) {
		return contains(point);
	}

	/**
	 * The visibility of the same point in this route; a point that is not here is visible.
	 */
	public boolean isVisiblePoint(RoutePoint point) {
		// The first equal point decides.
		for (RoutePoint p : this) {
			if (p.equals(point))
				return p.visible;
		}
		return true;
	}
}
