package ru.zenrenix.www.misc;

/**
 * The channel a market order came through (Order.marketChannel holds its number).
 */
public enum MarketChannel {
	/**
	 * The channel is identified by this number, not by the ordinal.
	 */
	mc1331(1331);

	private int number;

	MarketChannel(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}
}
