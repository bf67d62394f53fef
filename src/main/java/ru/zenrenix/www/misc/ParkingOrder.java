package ru.zenrenix.www.misc;

public class ParkingOrder 
{
	/**
	 * Default values: id 0, cannot be taken, receive time 0.
	 */
	public	int		id;
	// можно ли его получить
	public	boolean canGet;
	// время получения
	public	long	receiveTime;
	
	public ParkingOrder()
	{
		id = 0;
		canGet = false;
		receiveTime = 0L;
	}
}
