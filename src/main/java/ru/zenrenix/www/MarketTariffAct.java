/*
 * Shows the tariff text of one order in a single TextView. onCreate picks the order from the
 * launching intent's extras. View types 2 and 5 use the current order, and otherwise the order
 * with the given id is looked up in Core. Orders.getOECTariffText renders the chosen order. The
 * order is kept in a static field, so it is shared by all instances and outlives each one. Core is
 * handed this activity on creation.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class MarketTariffAct extends Activity {

    private static OrderListItem thisOrder;

    public void onCreate(Bundle icicle) {
        this.setTheme(Preferences.getTheme());
        super.onCreate(icicle);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (Preferences.getNoScreenTimeout())
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.order_market);

        Core.setMarketTariffViewActivity(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id defaults to 0, which passes the >= 0 test below, so order 0 is looked
            // up.
            Integer orderId = extras.getInt("orderid", 0);
            int viewType = extras.getInt("viewType", 0);
            // With a negative id and any other view type, thisOrder keeps whatever an earlier
            // instance stored.
            if(viewType == 2 || viewType == 5){
                thisOrder = Orders.getCurrentOrder();
            } else if (orderId >= 0) {
                thisOrder = Core.getOrderFromId(orderId);
            }

            TextView orderText = (TextView) findViewById(R.id.orderText);
            orderText.setText(Orders.getOECTariffText(thisOrder, orderText.getContext()));
        }
    }

    /**
     * The camera key raises the alarm and reports the key as handled. Other keys get the default
     * handling.
     */
    public boolean onKeyDown(int key_code, KeyEvent event) {
        boolean result = true;

        switch (key_code) {
            case KeyEvent.KEYCODE_CAMERA:
                Core.alarm();
                break;

            default:
                result = super.onKeyDown(key_code, event);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        // When Core has no main context, the whole process ends before the screen starts.
        if (Core.getMainContext() == null)
            System.exit(0);
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
