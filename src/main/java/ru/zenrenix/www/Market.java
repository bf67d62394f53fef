/*
 * Plain record of a market's id, name and type, plus two behaviour flags.
 */
package ru.zenrenix.www;

class Market {
	public int id;
	public String name;

	public boolean showCreatorTaxiName;
	public int type;
	public boolean canPutOrdersInQueue;
}
