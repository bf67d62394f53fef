package ru.zenrenix.www.misc;

import java.util.ArrayList;

/**
 * The tariffs of one taxi market with their version.
 */
public class TaxiMarketTariffs {
	public int taxiMarketId;
	public int marketTariffsVersion;
	/**
	 * Starts empty rather than null.
	 */
	public ArrayList<MarketTariff> marketTariffs = new ArrayList<MarketTariff>();
}
