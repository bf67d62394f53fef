/*
 * Lists the route kinds: a full route, a route to a point, or no route.
 */
package ru.zenrenix.tmnavigator.ui;

/**
 * Тип маршрута
 */
enum RouteType {
	fullRoute,
	pointRoute,
	noneRoute
}
