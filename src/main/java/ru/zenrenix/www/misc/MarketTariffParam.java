package ru.zenrenix.www.misc;

import ru.zenrenix.www.TariffStorage;

/**
 * One parameter of a market tariff. The first letter of "сode" is the Cyrillic "с" (U+0441), as
 * in its users.
 */
public class MarketTariffParam {
	public String сode;
	public String descr;
	public TariffStorage.MarketTariffParamType type;
	public String defaultValue;
	public String value;
}
