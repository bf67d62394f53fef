package ru.zenrenix.www;

/**
 * Stages of an order from which its payment type may be shown.
 */
enum PaymentTypeAccessEnum
{
	Always,
	FreeOrdersParking,
	AfterAtPlace,
	AfterInCar,
	Never,
	AfterAccepted
}
