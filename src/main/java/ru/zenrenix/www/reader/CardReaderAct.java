/*
 * Runs a card payment screen whose layout follows a page status kept in CardReaderData. update
 * reads that status and rearranges the same six widgets into the wait, confirm-card, signature or
 * receipt layout. For any other status it clears the payment data and closes. The activity
 * registers itself with CardReaderData on create and again on cancel, starts the reader service on
 * resume, and stops it on pause and on finish. Button listeners pass the amount, the signature
 * request or the phone number back to CardReaderData, which moves the status on.
 */
package ru.zenrenix.www.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.ImgButton;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SoundManager;

public class CardReaderAct extends Activity {
    private EditText editSumm;
    private EditText editPhone;
    private ImgButton confirm;
    private ImgButton notConfirm;
    private TextView  messageText;
    private TextView  cardInfoText;

    /**
     * The theme is set before super.onCreate so the inflated layout uses it. The activity is
     * registered before update, so CardReaderData can reach this screen from the first draw.
     */
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_reader_pay);

        CardReaderData.setCardReaderAct(this);
        editSumm =      (EditText) findViewById(R.id.editSumm);
        editPhone =     (EditText) findViewById(R.id.editPhone);
        confirm =       (ImgButton) findViewById(R.id.btnConfirm);
        notConfirm =    (ImgButton) findViewById(R.id.btnCancel);
        messageText =   (TextView) findViewById(R.id.messageText);
        cardInfoText =   (TextView) findViewById(R.id.cardInfoText);
        update();
    }

    /**
     * Only five statuses keep the screen open. Any other status, including the one left after
     * clearInfo, wipes the data and closes the activity.
     */
    public void update(){
        switch (CardReaderData.getPageStatus()){
            case WaitCardReader: setWait(R.string.s_reader_not_found); break;
            case WaitCard:       setWait(R.string.s_reading_card);  break;
            case ConfirmCard:    setConfirmCard();                  break;
            case Sign:           setSign();                         break;
            case Bill:           setBill();                         break;
            default:
                CardReaderData.clearInfo();
                finish();
                break;
        }
    }

    /**
     * The amount is read from currentPI with no null check and shown read-only. Both buttons are
     * hidden, so this page has no actions.
     */
    public void setWait(int messageResId) {
        cardInfoText.setVisibility(View.GONE);
        confirm.setVisibility(View.GONE);
        notConfirm.setVisibility(View.GONE);

        editSumm.setText(String.valueOf(CardReaderData.currentPI.getCashlessSum()));
        editSumm.setEnabled(false);
        editSumm.setVisibility(View.VISIBLE);

        editPhone.setVisibility(View.GONE);

        messageText.setText(messageResId);
    }

    public void setConfirmCard() {
        cardInfoText.setVisibility(View.VISIBLE);

        editSumm.setText(String.valueOf(CardReaderData.currentPI.getCashlessSum()));
        // This is the only page where the amount can be edited, so the cashier can change the sum
        // before authorizing.
        editSumm.setEnabled(true);
        editSumm.setVisibility(View.VISIBLE);
        editPhone.setVisibility(View.GONE);

        confirm.setVisibility(View.VISIBLE);
        confirm.setText(R.string.btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An empty or non-numeric sum is ignored and the tap does nothing. The listener is removed
                // after the first tap so the authorization is sent only once.
                int summ;
                try {
                    // Integer parsing also rejects decimals such as "150.5" and values beyond the
                    // int range. Only a whole number reaches sendAuth.
                    summ = Integer.valueOf(editSumm.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                CardReaderData.sendAuth(summ);
                confirm.setOnClickListener(null);
            }
        });

        notConfirm.setVisibility(View.VISIBLE);
        notConfirm.setText(R.string.btn_not_confirm);
        notConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The data is cleared and the activity registered again, then update redraws from
                // the resulting status. If that status is not one of the five pages, the screen
                // closes.
                CardReaderData.clearInfo();
                CardReaderData.setCardReaderAct(CardReaderAct.this);
                update();
            }
        });

        // Card types 0, 1 and 2 get their own icons. Any other value falls back to the generic
        // icon.
        switch (CardReaderData.currentPI.getCardType()){
            case 0:  cardInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.i_visa,       0, 0, 0);  break;
            case 1:  cardInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.i_mastercard, 0, 0, 0);  break;
            case 2:  cardInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.i_maestro,    0, 0, 0);  break;
            default: cardInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_order_client_absent, 0, 0, 0);  break;
        }

        cardInfoText.setText("... " + CardReaderData.currentPI.getCardInfo());
        messageText.setText(R.string.s_read_card);
    }

    public void setSign() {
        cardInfoText.setVisibility(View.GONE);

        // The amount text is not reset here, so it keeps whatever the previous page showed or the
        // user typed.
        editSumm.setEnabled(false);
        editSumm.setVisibility(View.VISIBLE);

        editPhone.setVisibility(View.GONE);

        notConfirm.setVisibility(View.GONE);

        // While no signature has been sent, the button opens the signature screen. Once it has
        // been sent, the button is hidden and only a message remains.
        if (!CardReaderData.currentPI.isSendSign()) {
            messageText.setText(R.string.s_need_sign);

            confirm.setVisibility(View.VISIBLE);
            confirm.setText(R.string.btn_sign_act);
            confirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CardReaderData.showSignAct();
                }
            });
        }else {
            messageText.setText(R.string.s_sign_post);
            confirm.setVisibility(View.GONE);
        }
    }

    public void setBill(){
        editSumm.setVisibility(View.GONE);

        // The phone field is prefilled from the payment data but stays editable.
        editPhone.setText(CardReaderData.currentPI.getPhoneClient());
        editPhone.setVisibility(View.VISIBLE);

        confirm.setText(R.string.btn_send_bill_to_sms);
        confirm.setVisibility(View.VISIBLE);
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only emptiness is checked, with no format check. An empty field shows a warning
                // and keeps the screen open. Otherwise the receipt is sent, the data is cleared
                // and the screen closes.
                if(!editPhone.getText().toString().equals("")) {
                    CardReaderData.sendReceipt(editPhone.getText().toString());
                    CardReaderData.clearInfo();
                    finish();
                } else {
                    Core.showToast(R.string.warn_not_phone);
                }
            }
        });


        notConfirm.setText(R.string.btn_not_send_bill);
        notConfirm.setVisibility(View.VISIBLE);
        notConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CardReaderData.clearInfo();
                finish();
            }
        });

        cardInfoText.setVisibility(View.GONE);
        messageText.setText(R.string.s_send_bill);
    }

    /**
     * A ready reader only advances WaitCardReader to WaitCard. A lost reader drops back to
     * WaitCardReader from every page except Sign. The view is not redrawn here.
     */
    public void setDongleReady(boolean b) {
        if(b){
            if(CardReaderData.getPageStatus() == PageStatus.WaitCardReader)
                CardReaderData.setPageStatus(PageStatus.WaitCard);
        }else {
            if(CardReaderData.getPageStatus() != PageStatus.Sign)
                CardReaderData.setPageStatus(PageStatus.WaitCardReader);
        }
    }

    @Override
    protected void onPause() {
        // The reader service runs only while the screen is in the foreground, and onResume starts
        // it again.
        CardReaderData.stopService();
        super.onPause();
    }

    @Override
    public void finish() {
        // Sound is re-enabled before the screen closes.
        SoundManager.setIsPlay(true);
        CardReaderData.stopService();

        FlurryAgent.onEndSession(this);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CardReaderData.startService();
        update();
    }

    @Override
    protected void onStart() {
        // Without the main context, the whole process exits before the activity starts.
        if (Core.getMainContext() == null) System.exit(0);
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The camera key is consumed to raise an alarm; all other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            Core.alarm();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The analytics session opened in onStart is ended here, and also in finish.
        FlurryAgent.onEndSession(this);
    }
}
