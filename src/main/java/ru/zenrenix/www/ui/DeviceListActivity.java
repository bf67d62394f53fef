package ru.zenrenix.www.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;

import java.io.IOException;

import ru.zenrenix.www.BluetoothManager;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.utils.Logger;

/**
 * The printer picker that BillAct opens: BluetoothManager lists the paired devices, the one picked
 * is connected off the UI thread and its socket becomes BillAct.sBTSocket, where the print button
 * writes the check. The screen closes once the pick is connected, failed or cancelled.
 */
public class DeviceListActivity extends CommonAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On RESULT_SUCCESS the data is the picked device's address as a String; any other result
		// closes the screen with nothing connected.
		BluetoothManager.getInstance().search(this, new ResultListener() {
			@Override
			public void onResult(int resultCode, Object data) {
				if (resultCode == BluetoothManager.RESULT_SUCCESS)
					connect((String) data);
				else
					finish();
			}
		});
	}

	private void connect(final String address) {
		// Not cancelable (last argument false): the driver waits until the connect attempt ends.
		final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.s_search_printer), getString(R.string.waitMessage), true, false);
		// The connect blocks, so it runs off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = BluetoothManager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
				} catch (Exception e) {
					Logger.error(e);
				}
				final BluetoothSocket connected = socket;
				// The dialog and BillAct.sBTSocket are touched only on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (connected != null) {
							// Only one printer link is kept: the earlier one is closed.
							if (BillAct.sBTSocket != null) {
								try {
									BillAct.sBTSocket.close();
								} catch (IOException e) {
									Logger.error(e);
								}
							}
							BillAct.sBTSocket = connected;
							Core.showToast(R.string.connected);
						} else {
							Core.showToast(R.string.connecting_failed);
						}
						finish();
					}
				});
			}
		}).start();
	}
}
