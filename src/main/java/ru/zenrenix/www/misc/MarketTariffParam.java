package ru.zenrenix.www.misc;

import ru.zenrenix.www.TariffStorage;

/** One parameter of a market tariff. */
public class MarketTariffParam {
	public String code;
	public String descr;
	public TariffStorage.MarketTariffParamType type;
	/**
	 * The default stays known after value is changed, since the two are separate fields.
	 */
	public String defaultValue;
	public String value;
}
