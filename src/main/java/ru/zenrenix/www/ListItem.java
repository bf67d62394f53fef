package ru.zenrenix.www;

public class ListItem {

	public int id = -1;
	protected String name;

	public ListItem() {

	}

	public ListItem(int ID, String name) {
		this.id = ID;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
