package ru.zenrenix.www.misc;

import android.app.Activity;

import java.io.Serializable;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * A point of an order route. Points of a combined order also carry the part order they belong
 * to, its state and client, and whether the client gets in, gets out or the car stops there.
 */
public class RoutePoint implements Serializable {

	/**
	 * What happens at a point of a combined order; None for a plain route point.
	 */
	public enum PointType {
		None, GotIn, GotOut, Stop;

		public boolean isStop() {
			return this == Stop;
		}

		public boolean isGotInOrGotOut() {
			return this == GotIn || this == GotOut;
		}
	}

	public String name = "";
	public float lat;
	public float lon;
	// time the point was passed, server ms
	public long time;
	public PointType type = PointType.None;
	public int orderId;
	public Enums.GPRSOrderStateEnum gprsState = Enums.GPRSOrderStateEnum.None;
	public String clientName = "";
	// false once a stop has been made there
	public boolean visible = true;

	public RoutePoint() {
	}

	/**
	 * Coordinates are narrowed to float, so equals compares the narrowed values.
	 */
	public RoutePoint(double lat, double lon, String name) {
		this.lat = (float) lat;
		this.lon = (float) lon;
		this.name = name;
	}

	public RoutePoint(double lat, double lon, long time) {
		this.lat = (float) lat;
		this.lon = (float) lon;
		this.time = time;
	}

	public RoutePoint(TMDriverClasses.MapPoint point, String name) {
		this.lat = point.lat;
		this.lon = point.lon;
		this.name = name;
	}

	public RoutePoint(String name, PointType type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * A zero in either coordinate counts as no coordinates, so a real point on the equator or the
	 * zero meridian also counts as empty.
	 */
	public boolean isEmptyCoords() {
		return lat == 0 || lon == 0;
	}

	public boolean isStop() {
		return type.isStop();
	}

	// The stop has been made; the point is no longer shown.
	public void setStop() {
		visible = false;
	}

	public boolean isVisble() {
		return visible;
	}

	/**
	 * A stop can be made once; a got-in point leads its part order to at-place and inside, a
	 * got-out point to the end of the part.
	 */
	public boolean isVisibleFastButton() {
		// None, the plain route point, never has a fast button.
		switch (type) {
			case Stop:
				return visible;
			case GotIn:
				return gprsState == Enums.GPRSOrderStateEnum.None || gprsState == Enums.GPRSOrderStateEnum.Accepted
						|| gprsState == Enums.GPRSOrderStateEnum.AtPlace;
			case GotOut:
				return gprsState == Enums.GPRSOrderStateEnum.Inside;
			default:
				return false;
		}
	}

	/**
	 * The text follows the part order's state. Accepted or None gives "here", AtPlace gives
	 * "inside", and Inside gives "calc". Any other state, and a plain point, gives "".
	 */
	public String getTextForButton() {
		if (type.isStop())
			return Core.getString(R.string.s_stopping);
		if (type.isGotInOrGotOut()) {
			if (gprsState == Enums.GPRSOrderStateEnum.Accepted || gprsState == Enums.GPRSOrderStateEnum.None)
				return Core.getString(R.string.s_im_here);
			else if (gprsState == Enums.GPRSOrderStateEnum.AtPlace)
				return Core.getString(R.string.inside);
			else if (gprsState == Enums.GPRSOrderStateEnum.Inside)
				return Core.getString(R.string.btn_calc);
		}
		return "";
	}

	public String getTypeText() {
		switch (type) {
			case GotIn:
				return Core.getString(R.string.order_str_feed);
			case GotOut:
				return Core.getString(R.string.order_str_destination);
			case Stop:
				return Core.getString(R.string.nav_stop);
			default:
				return "";
		}
	}

	public int getTypeColor(Activity activity) {
		switch (type) {
			case GotIn:
				return activity.getResources().getColor(R.color.c_green_price);
			case GotOut:
				return activity.getResources().getColor(R.color.c_red_text);
			case Stop:
				return activity.getResources().getColor(R.color.c_yellow_price_day);
			default:
				return activity.getResources().getColor(R.color.white);
		}
	}

	/**
	 * Points are equal when they have the same name, coordinates, type and part order.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RoutePoint))
			return false;
		RoutePoint p = (RoutePoint) o;
		// Floats are compared exactly. time, gprsState, clientName and visible are left out, so a
		// state change does not change which point this is.
		return lat == p.lat && lon == p.lon && type == p.type && orderId == p.orderId
				&& (name == null ? p.name == null : name.equals(p.name));
	}

	@Override
	public int hashCode() {
		// Only name and orderId are used, and equals compares both, so equal points share a hash.
		return (name == null ? 0 : name.hashCode()) * 31 + orderId;
	}
}
