/*
 * Plain data holder pairing a name and id with a percent and sum.
 */
package ru.zenrenix.www;

class Service {
	public String name;
	public float percent;
	public int id;
	public float sum;
}
