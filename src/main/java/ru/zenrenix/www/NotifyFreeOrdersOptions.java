/*
 * Plain holder of free-order notification options as public fields defaulting to false, 0 and an
 * empty string, with no behavior.
 */
package ru.zenrenix.www;

public class NotifyFreeOrdersOptions {
	public boolean useFreeOrdersNotification = false;
	public boolean freeCurOrdersNotify = false;
	public boolean freePriorOrdersNotify = false;
	public int freeCurOrdersNotifyPeriod = 0;
	public int freePriorOrdersNotifyPeriod = 0;
	public boolean notifyFreeCurOrdersIfOnOrder = false;
	public boolean notifyFreePriorOrdersIfOnOrder = false;
	public String newOrdersNotification = "";
}
