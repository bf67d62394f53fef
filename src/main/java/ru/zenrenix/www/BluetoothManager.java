/*
 * Finds paired Bluetooth devices, lets the user pick one and opens an RFCOMM socket to it, sharing
 * one socket through a process-wide singleton. A caller first runs search, which reports either a
 * chosen device address or a cancel or error through a ResultListener; it then passes that address
 * to connect. connect runs on a worker thread behind a progress dialog that keys cannot close,
 * closes any earlier socket and stores the new one. Every outcome reaches the caller as
 * RESULT_SUCCESS, RESULT_CANCEL or RESULT_ERROR through a listener.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import ru.zenrenix.www.interfaces.ResultListener;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;

public class BluetoothManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_ERROR = 2;

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord for the first connection attempt.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BluetoothManager instance;

    /**
     * Holds the only open socket; connect replaces it and disconnect closes it and sets it to
     * null.
     */
    private BluetoothSocket sBTSocket;
    private ResultListener resultListener;

    public static BluetoothManager getInstance() {
        // Copying to a local means the common path, where the instance already exists, reads the
        // volatile field only once.
        BluetoothManager localInstance = instance;
        if (localInstance == null) {
            synchronized (BluetoothManager.class) {
                // Checked again under the lock, because another thread may have created the
                // instance between the first check and taking the lock.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BluetoothManager();
                }
            }
        }
        return localInstance;
    }

    // Формируем список bluetooth устройств
    public void search(Activity activity, ResultListener resultListener) {
        try {
            // Stored in the field so the dialog callback and result() report to the listener of
            // the latest search.
            this.resultListener = resultListener;

            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                // Выполним проверку включен ли bluetooth, в случае его выключенного состояния
                // выводим запрос на включение bluetooth
                if (bluetoothAdapter.isEnabled()) {
                    if (sBTSocket != null) {
                        sBTSocket.getRemoteDevice();
                    }
                    // Формируем список найденных устройств
                    showDeviceListDialog(activity, bluetoothAdapter);
                } else {
                    // The enable request is only launched, and the search is reported as cancelled
                    // at once without waiting, so the caller has to search again once Bluetooth is
                    // on.
                    openEnableBluetooth(activity);
                    if (resultListener != null) {
                        resultListener.onResult(RESULT_CANCEL, null);
                    }
                }
            } else {
                Core.showToast(R.string.error_not_bluetooth);
                if (resultListener != null) {
                    resultListener.onResult(RESULT_CANCEL, null);
                }
            }
        } catch (Exception e) {
            // Any exception from the adapter or the dialog becomes RESULT_ERROR instead of
            // reaching the caller.
            Logger.error(e);
            if (resultListener != null) {
                resultListener.onResult(RESULT_ERROR, null);
            }
        }
    }

    private void showDeviceListDialog(Activity activity, final BluetoothAdapter bluetoothAdapter) {
        // Получаем список сопряжённых устройств
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // items and addreses are filled in step, so the index the spinner returns picks the
        // matching address.
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<String> addreses = new ArrayList<>();
        // Проходим по полученному списку и заносим найденные устройства их адрес в список
        for (BluetoothDevice device : pairedDevices) {
            items.add(device.getName() + '\n' + device.getAddress());
            addreses.add(device.getAddress());
        }
        // инициализируем и запускаем диалог
        new DialogMsg(activity).showSpinner(R.string.title_paired_devices, items.toArray(new String[0]), -1, new DialogMsg.IDialogSpinnerListener() {
            @Override
            public boolean onResult(boolean ok, int codeReturn) {
                // The bounds check turns a negative index, such as a dismissal, or one past the
                // list into RESULT_CANCEL; with three devices, index 2 gives the third address and
                // index 3 cancels.
                if (ok && resultListener != null && codeReturn >= 0 && codeReturn < addreses.size()) {
                    String address = addreses.get(codeReturn);
                    resultListener.onResult(RESULT_SUCCESS, address);
                } else if (resultListener != null) {
                    resultListener.onResult(RESULT_CANCEL, null);
                }
                return true;
            }
        });
    }

    public void result(String address) {
        // A null or empty address gives RESULT_CANCEL, and with no listener stored nothing is
        // reported.
        if (resultListener != null && !TextUtils.isEmpty(address)) {
            resultListener.onResult(RESULT_SUCCESS, address);
        } else if (resultListener != null) {
            resultListener.onResult(RESULT_CANCEL, null);
        }
    }

    // Выводит системный запрос на включение bluetooth
    private void openEnableBluetooth(Activity activity) {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivity(enableBtIntent);
    }

    public void connect(final Activity activity, final String address, final ResultListener resultListener) {
        // The resultListener used inside is this method's parameter, not the field set by search.
        invokeHelper(activity, R.string.ptt_app_is_signing_in, new MethodInvoker() {
            @Override
            public void invoke() throws IOException {
                disconnect();
                // Connect
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // If this throws, for example on a malformed address, invokeHelper only logs it
                // and the listener is never called.
                BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(address);
                try {
                    sBTSocket = connect(bluetoothDevice);
                    Core.showToast(R.string.connected);
                } catch (Exception e) {
                    Logger.error(e);
                    Core.showToast(R.string.connecting_failed);
                    disconnect();
                    // The socket is closed before reporting, so after RESULT_ERROR no stale socket
                    // stays in sBTSocket.
                    resultListener.onResult(RESULT_ERROR, null);
                    return;
                }
                resultListener.onResult(RESULT_SUCCESS, null);
            }
        });
    }

    private synchronized void disconnect() {
        try {
            if (sBTSocket != null) {
                sBTSocket.close();
            }
            sBTSocket = null;
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    public static BluetoothSocket connect(BluetoothDevice dev) throws IOException, NullPointerException {
        BluetoothSocket sock = null;
        BluetoothSocket sockFallback = null;

        try {
            sock = dev.createRfcommSocketToServiceRecord(MY_UUID);
            sock.connect();
        } catch (Exception e1) {
            Logger.error("There was an error while establishing Bluetooth connection. Falling back..");
            // A null socket means createRfcommSocketToServiceRecord itself failed, so no device is
            // left to try the fallback on.
            if (sock == null) {
                throw new NullPointerException("Not Bluetooth Device");
            }
            Class<?> clazz = sock.getRemoteDevice().getClass();
            Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
            try {
                // createRfcommSocket(int) is found and called by reflection with channel 1, as a
                // second attempt after the service-record socket fails to connect.
                Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[]{Integer.valueOf(1)};
                sockFallback = (BluetoothSocket) m.invoke(sock.getRemoteDevice(), params);
                sockFallback.connect();
                sock = sockFallback;
            } catch (Exception e2) {
                // The first failure is only logged; the caller gets an IOException carrying just
                // the fallback's message.
                Logger.error(e1);
                throw new IOException(e2.getMessage());
            }
        }

        return sock;
    }

    private interface MethodInvoker {
        void invoke() throws IOException;
    }

    private void invokeHelper(Activity activity, int resid, final MethodInvoker invoker) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        final String message = activity.getString(resid) + "\n" + activity.getString(R.string.waitMessage);
        dialog.setMessage(message);
        // Consuming every key, Back included, keeps the dialog on screen until the worker thread
        // ends.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Prevent any user actions from cancelling the dialog
                return true;
            }
        });
        dialog.show();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from the invoker are logged here and go no further, so any result
                    // report has to come from inside invoke.
                    invoker.invoke();
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    // Runs in finally so the dialog closes whether the work succeeds or throws.
                    dialog.dismiss();
                }
            }
        });
        t.start();
    }
}
