package ru.zenrenix.www.printer;

import ru.zenrenix.www.Preferences;

/**
 * The check printer the driver chose in the settings.
 */
public class PrinterManager {

	/** A printer is chosen, so the check goes to it as the fiscal receipt. */
	public static boolean isFiscal() {
		// This reads the setting only. It does not check that a printer is connected.
		return Preferences.isUsePrinter();
	}
}
