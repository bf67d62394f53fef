/*
 * Typed reads and writes of values addressed by a section and a key, with one read and one write
 * method each for strings, ints and floats.
 */
package ru.zenrenix.www.interfaces;

public interface IExtReadWriterVM
{
	public String onReadS (String section, String key);
	public int onReadI (String section, String key);
	public float onReadF (String section, String key);
	public void onWriteS (String section, String key, String val);
	public void onWriteI (String section, String key, int val);
	public void onWriteF (String section, String key, float val);
}
