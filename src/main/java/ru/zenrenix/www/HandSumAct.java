/*
 * Screen where the driver types the final hand sum of the current order and ends the order as
 * successful or failed. updateSum pushes the typed value into Core's TaximeterData on pause,
 * before a card payment and before termination, and showSum reads it back on creation. When the
 * activity is started with a data URI, initValue records a card payment from the query parameters
 * and ends the order at once if card payments cover the sum. Core holds a reference to this
 * activity from onCreate until onDestroy.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.reader.CardReaderData;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;

public class HandSumAct extends Activity {

    private EditText edit;

    private TextView mBtnMap;
    private Button mBtnCashLess;
    Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        context = this;
        Core.setHandSumActivity(this);
        setContentView(R.layout.hand_sum);

        mBtnMap = (TextView) findViewById(R.id.btn_map);
        // The map button is shown only when the navigator is enabled, and the setting is checked
        // again on each click.
        if (Preferences.getUseNavigator()) {
            mBtnMap.setVisibility(View.VISIBLE);
            mBtnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Preferences.getUseNavigator())
                        Core.startNavigator(HandSumAct.this, -1, Orders.getCurrentOrder().route);
                }
            });
        } else
            mBtnMap.setVisibility(View.GONE);

        mBtnCashLess = (Button) findViewById(R.id.cash_less);

        // The cashless button is visible if either card option is enabled; if both are on, both
        // handlers below run.
        if (Preferences.getUseTwoCan() || Preferences.getUseLifePay())
            mBtnCashLess.setVisibility(View.VISIBLE);
        else
            mBtnCashLess.setVisibility(View.GONE);

        mBtnCashLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the typed sum first, so the card flows read the current value through
                // getCurHandSum.
                updateSum();

                if (Preferences.getUseTwoCan()) {
                    CardReaderData.openCardReaderAct(context);
                }

                if (Preferences.getUseLifePay()) {
                    // The screen closes only when openLifePay returns true.
                    if (CardReaderData.openLifePay(context, "555555", Core.getTaximeterData().getCurHandSum()))
                        finish();
                }
            }
        });

        View goodTermBtn = findViewById(R.id.goodTermBtn);
        goodTermBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                terminateOrder(true);
            }
        });

        View badTermBtn = findViewById(R.id.badTermBtn);    // Длинное нажатие
        ((ImgButton) badTermBtn).setAnimView(findViewById(R.id.topmostView));
        badTermBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                terminateOrder(false);
                return true;
            }
        });

        edit = (EditText) findViewById(R.id.editText);

        // showSum must fill the field before initValue. terminateOrder inside initValue calls
        // updateSum, which would otherwise replace the stored sum with the blank field's 0.
        showSum();
        initValue();
    }

    private void initValue() {
        Uri data = getIntent().getData();
        if (data != null) {
            try {
                // Returns early when the query cannot be decoded as UTF-8. The decoded text is
                // only checked, not used.
                if (URLDecoder.decode(data.getQuery(), "utf-8") == null)
                    return;
            } catch (UnsupportedEncodingException e1) {
                return;
            }
            try {
                PaymentInfo pi = new PaymentInfo();
                // Each parameter has its own try, so a missing or bad value is logged and the rest
                // are still filled. For example, amount "149.6" is rounded to 150.
                try {
                    pi.setCashLessSum(Math.round(Float.parseFloat(data.getQueryParameter("amount"))));
                } catch (Exception e) {
                    Logger.error("CashLessSum " + e.toString());
                    e.printStackTrace();
                }
                try {
                    pi.setDate(Integer.parseInt(data.getQueryParameter("created")));
                } catch (Exception e) {
                    Logger.error("setDate " + e.toString());
                    e.printStackTrace();
                }
                try {
                    pi.setCardInfo(data.getQueryParameter("pan"));
                } catch (Exception e) {
                    Logger.error("setLastFourDigits " + e.toString());
                    e.printStackTrace();
                }
                try {
                    pi.setPayment(data.getQueryParameter("number"));
                } catch (Exception e) {
                    Logger.error("setPayment " + e.toString());
                    e.printStackTrace();
                }
                Core.getTaximeterData().addPaymentInfo(pi);

                // Ends the order as successful once recorded card payments reach the hand sum, for
                // example 500 paid by card against 500 due.
                if (Core.getTaximeterData().getBankCardSum() >= Core.getTaximeterData().getCurHandSum())
                    terminateOrder(true);
            } catch (Exception e) {
                Logger.error(e.toString());
            }

        }
    }

    @Override
    protected void onPause() {
        // The typed sum is saved whenever the screen leaves the foreground.
        updateSum();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Core.setHandSumActivity(null);
        super.onDestroy();
    }

    private void updateSum() {
        // Empty or unparsable text such as "12a" stores 0.
        float sum = 0;
        try {
            sum = Float.parseFloat(edit.getText().toString());
        } catch (NumberFormatException e) {
        }
        Core.getTaximeterData().setCurHandSum(sum);
    }

    private void showSum() {
        if (Core.getTaximeterData().getCurHandSum() == 0)
            edit.setText("");
        else {
            String sumText = "" + Core.getTaximeterData().getCurHandSum();
            // Strips the trailing zero decimal so 250.0 shows as "250".
            sumText = sumText.replace(".0", "").replace(",0", "");
            edit.setText(sumText);
        }
    }

    /**
     * The taximeter is stopped and its final sum becomes the typed one; it then builds the
     * terminate message (sums, payments, trip) and sends it as sendTerminateBorder or
     * sendTerminateOrder, and switches off.
     */
    private void terminateOrder(boolean success) {
        // The checks below use the sum just typed.
        updateSum();
        final TaximeterData taximeterData = Core.getTaximeterData();
        // Проверить минимальную сумму
        if (taximeterData.getCurHandSum() < taximeterData.getOrderData().minHandSum && taximeterData.getHandSumLessRestrict()) {
            Core.showToast(getString(R.string.min_hand_sum_oper));
            taximeterData.setCurHandSum(0);
            showSum();
        } else

        if (taximeterData.getOrderState() == Enums.OrderState.Border) // Заказ
        {
            taximeterData.terminate();
            taximeterData.finishTaximeterWorking();
            taximeterData.terminateOrder(success);
            taximeterData.sendOrder(success, true);
            finish();
        } else

        if (taximeterData.getOrderState() != Enums.OrderState.None && Orders.getCurrentOrder() != null && taximeterData.getOrderState() != Enums.OrderState.Border) {
            taximeterData.terminate();
            taximeterData.finishTaximeterWorking();
            taximeterData.terminateOrder(success);
            taximeterData.sendOrder(success, false);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts the navigator at index codeReturn + 1, so a missing extra (-1) gives 0.
        Core.startNavigator(this, data.getIntExtra("codeReturn", -1) + 1, Orders.getCurrentOrder().route);
    }

}
