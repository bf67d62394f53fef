/*
 * Contract for storing, per order id, two point lists (a route and a route start) and three
 * integer version counters, and for clearing stored data of all orders but one.
 */
package ru.zenrenix.tmnavigator.interfaces;

import android.graphics.Point;

import java.util.ArrayList;

public interface IRouteStorage {
	public void saveNewRoute(int pOrderId, ArrayList<Point> pPointsList);
	public ArrayList<Point> loadRouteById(int pOrderId);
	/**
	 * Removes stored data of every order except the given one.
	 */
	public void deleteOldRoutes(int pExceptOrderId);
	public int loadVersionRouteStart(int pOrderId);
	public void updateVersionRouteStart(int pOrderId, int pNewVersion);
	public int loadVersionRoute(int pOrderId);
	public void updateVersionRoute(int pOrderId, int pNewVersion);
	public int loadVersionPoints(int pOrderId);	
	public void updateVersionPoints(int pOrderId, int pNewVersion);
	public void saveNewRouteStart(int pOrderId, ArrayList<Point> pPointsList);
	public ArrayList<Point> loadRouteStartById(int pOrderId);
}
