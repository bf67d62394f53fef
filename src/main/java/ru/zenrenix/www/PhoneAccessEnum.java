package ru.zenrenix.www;

/**
 * Stages of an order from which the client phone may be shown.
 */
enum PhoneAccessEnum
{
	Always,
	FreeOrdersParking,
	AfterAtPlace,
	AfterInCar,
	Never,
	AfterAccepted,
	AfterClientAbsent
}
