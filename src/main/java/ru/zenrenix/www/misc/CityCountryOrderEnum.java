package ru.zenrenix.www.misc;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/**
 * Orders in the city or out of town (country), a value of the distribution setting
 * CityCountryOrders; the server gets getNumber().
 */
public enum CityCountryOrderEnum {
	/**
	 * The numbers go to the server, so keep them fixed when values are added or reordered.
	 */
	City(0), Country(1);

	private int number;

	CityCountryOrderEnum(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return Core.getString(this == City ? R.string.order_str_in_city : R.string.order_str_country);
	}
}
