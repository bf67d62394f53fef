package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.ParkListAct;
import ru.zenrenix.www.service.TMService;

/** The launcher: registers itself with Core, starts the service and the connection, opens the parks screen. */
public class MainAct extends Activity {
    /**
     * The first login of the app's run, and the first after an order was stored for resending, sends
     * the orders saved for resending (those an earlier run could not send, too).
     */
    public static boolean firstConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first. IncomingMessageAct.onStart ends the process when Core has no main
        // context.
        Core.setMainContext(this);
        Core.setMainActivity(this);
        DrvMessages.loadMessages();
        DrvMessages.loadTemplates();
        Orders.loadOrderTimes();
        startService(new Intent(this, TMService.class));
        Core.connect();
        startActivity(new Intent(this, ParkListAct.class));
    }

    @Override
    protected void onDestroy() {
        // Cleared only when this is still the registered activity, so a newer MainAct registered
        // since is left in place.
        if (Core.getMainActivity() == this) {
            Core.setMainActivity(null);
        }
        super.onDestroy();
    }

    public boolean isApplicationBroughtToBackground() {
        return Core.isApplicationBroughtToBackground();
    }
}
