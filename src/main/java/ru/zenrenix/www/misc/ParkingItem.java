/*
 * Holds one park's id, name, car count, orders and wasBlinkedOff flag; clone copies every field
 * but shares the same orders array.
 */
package ru.zenrenix.www.misc;

public class ParkingItem 
{
	public	int		id;
	public	String	name;
	public	int		carsCount;
	public	ParkingOrder	 orders[];
	public	boolean	wasBlinkedOff;

	public ParkingItem clone()
	{
		ParkingItem p = new ParkingItem();
		p.id = this.id;
		p.name = this.name;
		p.carsCount = this.carsCount;
		p.orders = this.orders;
		p.wasBlinkedOff = this.wasBlinkedOff;

		return p;
	}
}
