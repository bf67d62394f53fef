package ru.zenrenix.www;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.utils.Logger;

/**
 * One dialog object per type, reused across screens; showing one starts a no-response timeout.
 */
public class LoadingDialog {
	private ProgressDialog dialog;

	private Handler reconnectHandler;

	private DialogType dialogType;

	public enum DialogType {
		ShiftPlan, OrderView, OrderHist, WaitConfirmOECOrder;

		@Override
		public String toString() {
			switch (this) {
				case WaitConfirmOECOrder: {
					return Core.getString(R.string.market_response);
				}
				case ShiftPlan:
				case OrderView:
				case OrderHist:
				default: {
					return Core.getString(R.string.dlg_loading);
				}
			}
		}

		public int getReconnectTimeMsec() {
			switch (this) {
				case WaitConfirmOECOrder: {
					return 15 * 1000; // 15 секунд, ждем ответ от сервера
				}
				default: {
					return 7 * 1000; // 7 секунд, ждем ответ от сервера
				}
			}
		}

	};

	/**
	 * Static registry; entries are never removed.
	 */
	private static ArrayList<LoadingDialog> dialogs = new ArrayList<LoadingDialog>();

	private LoadingDialog(DialogType aType) {
		dialogType = aType;
		createReconnectHandler();
	}

	public static LoadingDialog getInstance(DialogType aType) {
		for (LoadingDialog dlg : dialogs) {
			if (dlg.dialogType.equals(aType)) {
				return dlg;
			}
		}
		dialogs.add(new LoadingDialog(aType));
		return dialogs.get(dialogs.size() - 1);
	}

	/**
	 * The older screens number their dialog: 0 is the order screen's (OrderView); the others, the
	 * parks screen's requests (1), the end of a trip (2) and the crew state (6), wait for the
	 * server with the plain loading text of ShiftPlan.
	 */
	public static LoadingDialog getInstance(int number) {
		return getInstance(number == 0 ? DialogType.OrderView : DialogType.ShiftPlan);
	}

	/**
	 * Any previous dialog is closed first so it is not left on an old context, and the timeout
	 * restarts.
	 */
	public void show(Context ctx) {
		if (dialog == null) {
			createDialog(ctx);
		} else {
			close();
			createDialog(ctx);
		}
		dialog.show();
		startReconnectHandler();
	}

	private void createReconnectHandler() {
		// On timeout the dialog is dropped, the user is told there was no response and the
		// connection is closed.
		reconnectHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (dialog != null) {
					dialog.cancel();
					Core.sayNoResponse();
					Network.getInstance().disconnect();
				}
			}
		};
	}

	private void startReconnectHandler() {
		reconnectHandler.removeMessages(0);
		reconnectHandler.sendEmptyMessageDelayed(0, dialogType.getReconnectTimeMsec());
	}

	private void stopReconnectHandler() {
		reconnectHandler.removeMessages(0);
	}

	private void createDialog(Context ctx) {
		dialog = new ProgressDialog(ctx);
		dialog.setCancelable(false);
		dialog.setMessage(dialogType.toString());
	}

	public void close() {
		try {
			if (dialog != null) {
				stopReconnectHandler();
				dialog.cancel();
				dialog = null;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Moves a visible dialog to a new context without restarting the timeout; the old dialog is
	 * dismissed.
	 */
	public void replaceContext(Context ctx) {
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		dialog = null;
		createDialog(ctx);
		dialog.show();
	}

	public boolean isShowing() {
		return ((dialog != null) && (dialog.isShowing()));
	}
}
