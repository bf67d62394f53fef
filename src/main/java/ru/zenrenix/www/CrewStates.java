package ru.zenrenix.www;

import java.util.ArrayList;

import ru.zenrenix.www.misc.CrewState;

/**
 * The crew states the server offers, with their version, the driver's current state and the state
 * the server uses for border orders.
 */
public class CrewStates {

	private static ArrayList<CrewState> crewStates = new ArrayList<CrewState>();
	private static int version = 0;
	/**
	 * -1 matches no state until the server sends one, so the getters fall back to waiting and "".
	 */
	private static int curCrewStateId = -1;
	private static int borderCrewStateId = -1;

	/**
	 * The list is copied, since the caller fills the same list again with the next message.
	 */
	public static synchronized void setCrewStates(ArrayList<CrewState> states, int version) {
		// A new list of clones is built, so later changes to the caller's list or its states do
		// not reach the stored ones.
		crewStates = new ArrayList<CrewState>();
		for (CrewState cs : states)
			crewStates.add(cs.clone());
		CrewStates.version = version;
	}

	public static synchronized int getVersion() {
		return version;
	}

	/** The server sets it (asked by the driver or by the dispatcher): the parks screen shows it. */
	public static synchronized void setCurCrewState(int stateId) {
		curCrewStateId = stateId;
		// The id is set before the refresh, so the parks screen reads the new state.
		Core.refreshParkingsAct();
	}

	public static synchronized void setBorderCrewState(int stateId) {
		borderCrewStateId = stateId;
	}

	/**
	 * System state of the current crew state; while the current state is not in the list (no
	 * state received yet), the crew counts as waiting.
	 */
	public static synchronized int getCurrentCrewSystemState() {
		for (CrewState cs : crewStates) {
			if (cs.id == curCrewStateId)
				return cs.systemState;
		}
		return CrewState.CREW_SYSTEM_STATE_WAITING;
	}

	/**
	 * Name of the current crew state, "" while it is not in the list.
	 */
	public static synchronized String getCurrentCrewStateName() {
		for (CrewState cs : crewStates) {
			if (cs.id == curCrewStateId)
				return cs.name;
		}
		return "";
	}

	/**
	 * The states the driver may set.
	 */
	public static synchronized ArrayList<CrewState> getAvailableCrewStates() {
		ArrayList<CrewState> list = new ArrayList<CrewState>();
		for (CrewState cs : crewStates) {
			if (cs.canSet)
				list.add(cs);
		}
		// The list is new, but it holds the stored state objects themselves, not copies.
		return list;
	}
}
