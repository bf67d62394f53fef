/*
 * Mutable record of a crew's id, name, state (one of the four constants) and canSet flag; clone
 * copies each field, and both copies share the same name String.
 */
package ru.zenrenix.www.misc;

public class CrewState {

	public final static int CREW_SYSTEM_STATE_WAITING = 0;
	public final static int CREW_SYSTEM_STATE_NOT_AVAIL = 1;
	public final static int CREW_SYSTEMSTATE_ON_ORDER = 2;
	public final static int CREW_SYSTEM_STATE_ON_BREAK = 3;

	public int id;
	public String name;
	public int systemState;
	public boolean canSet;

	public CrewState clone() {
		CrewState p = new CrewState();
		p.id = this.id;
		p.name = this.name;
		p.systemState = this.systemState;
		p.canSet = this.canSet;
		return p;
	}
}
