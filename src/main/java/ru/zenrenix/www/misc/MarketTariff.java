package ru.zenrenix.www.misc;

import java.util.ArrayList;

/**
 * A tariff of a taxi market: its script, its parameters and the cities it covers.
 */
public class MarketTariff {
	public int id;
	public String name;
	public byte[] exec;
	public ArrayList<MarketTariffParam> tariffParams = new ArrayList<MarketTariffParam>();
	/**
	 * Cities and parameters start as empty lists on a new tariff, not as null.
	 */
	public ArrayList<City> cities = new ArrayList<City>();
}
