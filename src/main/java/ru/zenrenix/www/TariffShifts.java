package ru.zenrenix.www;

import java.util.ArrayList;

import ru.zenrenix.www.interfaces.TariffExtReadWriter;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.utils.Logger;

/**
 * Tariff shifts: scripts from the server that choose the tariff for an order.
 */
public class TariffShifts {

	public static class TariffShift {
		public int id;
		public String name;
		public byte[] exec;
	}

	// the order the tariff is being chosen for
	public static OrderListItem orderForSelectTariff;

	private static ArrayList<TariffShift> shifts = new ArrayList<TariffShift>();
	private static int version = 0;

	public static synchronized int getVersion() {
		return version;
	}

	/**
	 * The list is copied, since the caller keeps its own.
	 */
	public static synchronized void setShifts(ArrayList<TariffShift> list, int version) {
		shifts = new ArrayList<TariffShift>(list);
		TariffShifts.version = version;
	}

	/**
	 * Runs the script of the shift with this id; a shift that is unknown or has no script does
	 * nothing.
	 */
	public static void loadShiftAndRun(int shiftId) {
		TariffShift shift = null;
		// Only the lookup holds the lock; the script runs outside it, so a long script does not
		// block setShifts.
		synchronized (TariffShifts.class) {
			for (TariffShift ts : shifts) {
				// No break, so with duplicate ids the last match is the one run.
				if (ts.id == shiftId)
					shift = ts;
			}
		}
		if (shift == null || shift.exec == null || shift.exec.length <= 0)
			return;
		try {
			ScriptManager scriptManager = new ScriptManager();
			scriptManager.loadScript(shift.exec, ServerSettings.getScriptCharsetName());
			scriptManager.setExtReadWriter(new TariffExtReadWriter(Core.getTaximeterData()));
			scriptManager.runVM("Execute");
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
