package ru.zenrenix.www.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.service.TaximeterData;

/**
 * What stands out over other apps while the driver works in one of them (a navigator, say): a new
 * order, and the running taximeter. Each is a notification; a tap brings the app back as it was.
 */
public class StandOutWrapper {
	private static final String CHANNEL = "tmdriver";
	/**
	 * Separate ids let each notification be shown, refreshed and cancelled on its own. Notifying
	 * again with the same id replaces the one shown.
	 */
	private static final int NEW_ORDER_ID = 2;
	private static final int TAXIMETER_ID = 3;

	/** update: the window is already shown and only refreshed, so it does not alert again. */
	public static void showNewOrder(boolean update) {
		Notification.Builder builder = builder(R.drawable.border_men);
		if (builder != null) {
			builder.setContentText(Core.getString(R.string.new_order).trim()).setOnlyAlertOnce(update);
			notify(NEW_ORDER_ID, builder);
		}
	}

	public static void closeNewOrder() {
		cancel(NEW_ORDER_ID);
	}

	/** The taximeter's sum, and the trip time running while the taximeter counts. */
	public static void showTaximeterAct() {
		Notification.Builder builder = builder(R.drawable.ic_taxm_start);
		TaximeterData taximeterData = Core.getTaximeterData();
		if (builder != null && taximeterData != null) {
			builder.setContentText(Core.getString(R.string.order_str_sum) + ": " + taximeterData.getSumStr())
					.setWhen(System.currentTimeMillis() - taximeterData.getTripTimeSec() * 1000L)
					.setUsesChronometer(taximeterData.getState().isStarted())
					.setOnlyAlertOnce(true).setOngoing(true);
			notify(TAXIMETER_ID, builder);
		}
	}

	public static void closeTaximeterAct() {
		cancel(TAXIMETER_ID);
	}

	private static Notification.Builder builder(int icon) {
		Context context = Core.getMainContext();
		// Without the main context nothing is shown, and callers skip notify.
		if (context == null)
			return null;
		Notification.Builder builder;
		// From API 26 a notification needs a channel. Creating a channel again with the same id
		// does not reset the user's settings for it.
		if (Build.VERSION.SDK_INT >= 26) {
			manager(context).createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// the app's launcher intent brings its task to the front with the screen that was open
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		return builder.setSmallIcon(icon).setContentTitle(context.getString(R.string.app_name));
	}

	private static void notify(int id, Notification.Builder builder) {
		// Reached only after builder() returned non-null, that is, while a main context exists.
		manager(Core.getMainContext()).notify(id, builder.build());
	}

	private static void cancel(int id) {
		// Cancelling without a main context does nothing.
		if (Core.getMainContext() != null)
			manager(Core.getMainContext()).cancel(id);
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
