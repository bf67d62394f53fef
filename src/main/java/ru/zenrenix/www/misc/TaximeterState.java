package ru.zenrenix.www.misc;

/**
 * State of the taximeter. Moving counts the way to the client, Started to Terminated the trip,
 * Finish is set when the order is being sent.
 */
public enum TaximeterState {
	/**
	 * parse matches these names, so renaming a constant makes a stored state read back as None.
	 */
	None, Reseted, Moving, Waiting, Inited, Started, Stoped, Terminated, Finish;

	public boolean isNone() {
		return this == None;
	}

	public boolean isInited() {
		return this == Inited;
	}

	public boolean isStarted() {
		return this == Started;
	}

	public boolean isStoped() {
		return this == Stoped;
	}

	public boolean isWaiting() {
		return this == Waiting;
	}

	public boolean isTerminated() {
		return this == Terminated;
	}

	// The states the per-second timer counts in.
	public boolean isStartTaximeterTimer() {
		// Waiting counts time but, unlike Started and Moving, not distance.
		return this == Started || this == Moving || this == Waiting;
	}

	// The states in which driven distance is added up.
	public boolean isCalcDistance() {
		return this == Started || this == Moving;
	}

	// The trip is on: the taximeter screen is shown.
	public boolean isTaximeterStarted() {
		return this == Inited || this == Started || this == Stoped;
	}

	// Waiting for the client is possible only before the trip starts.
	public boolean isCanNotStartWaiting() {
		return this == Inited || this == Started || this == Stoped || this == Terminated || this == Finish;
	}

	/**
	 * The inverse of toString(); an unknown or empty text gives None.
	 */
	public static TaximeterState parse(String value) {
		for (TaximeterState state : TaximeterState.values()) {
			// The match is exact and case-sensitive. A null value matches nothing.
			if (state.name().equals(value))
				return state;
		}
		return None;
	}
}
