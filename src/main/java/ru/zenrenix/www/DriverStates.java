package ru.zenrenix.www;

enum DriverStates {
	None,
	AtPlace,
	InCar,
	All;
}
