package ru.zenrenix.www;

enum ParkColor
{
	/**
	 * Display state of a park, from no parks up to the current one.
	 */
	NoParking,		// нет стоянок
	NoOrders,		// стоянок есть, заявок нет
	HasOrdersNoCars,// есть заявки, нет машин в радиусе
	HasOrdersAndCars,// есть заявки и машины в радиусе
	CurrentPark		// текущая стоянка
}
