/*
 * Push-to-talk screen over the object from Core.getZello(): it shows the app state, the selected
 * contact and the current incoming or outgoing message, and passes touches on the talk button to
 * that object. onResume registers zelloActListener and asks for an update; each listener callback
 * posts its state object to a Handler that applies it to the views on the thread that created the
 * handlers. onStop removes the listener and hands back the busy flag from the last app state.
 * Other buttons open message chains, change contact or raise an alarm.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SquareButton;
import ru.zenrenix.www.Zello;
import ru.zenrenix.www.misc.AppZelloContact;
import ru.zenrenix.www.misc.AppZelloMessage;
import ru.zenrenix.www.misc.AppZelloState;

/**
 * Экран приложения "Телерация"
 *
 */
public class ZelloAct extends Activity
{
    /**
     * View для отображения полей выбранного контакта
     */
    private View viewContactInfo;

    /**
     * View, если контакт не выбран
     */
    private View viewContactNotSelected;

    /**
     * View для отображения полей сообщения
     */
    private View viewMessageInfo;

    /**
     * View для отображения полей для общения
     */
    private View viewTalkScreen;

    /**
     * Поле изображение статуса контакта
     */
    private ImageView imgContactStatus;
    /**
     * Поле имя контакта
     */
    private TextView tvContactName;

    /**
     * Поле строки статуса
     */
    private TextView tvContactStatus;

    /**
     * Поле изображение статуса сообщения
     */
    private ImageView imgMessageStatus;

    /**
     * Поле имя контакта получившего сообщение
     */
    private TextView tvMessageName;

    /**
     * Поле строки статуса сообщения
     */
    private TextView tvMessageStatus;

    /**
     * Поле строки статуса приложения
     */
    private TextView tvAppState;

    /**
     * Кнопка общения
     */
    private SquareButton btnTalk;

    /**
     * Состояние блокировки
     */
    private boolean isBusy;

    /**
     * Starts this screen from the given activity with an explicit intent carrying no extras.
     */
    public static void show(Activity activity)
    {
        activity.startActivity(new Intent(activity, ZelloAct.class));
    }

    /**
     * Обработчик создания активити.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate and setContentView so the layout uses it.
        setTheme(Preferences.getTheme());
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Preferences.getNoScreenTimeout())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.zello_teleracia);

        imgContactStatus = (ImageView)findViewById(R.id.contact_image);
        tvContactName = (TextView)findViewById(R.id.contact_name);
        tvContactStatus = (TextView)findViewById(R.id.contact_status);
        btnTalk = (SquareButton) findViewById(R.id.talk);

        imgMessageStatus = (ImageView)findViewById(R.id.message_image);
        tvMessageName = (TextView)findViewById(R.id.message_name);
        tvMessageStatus = (TextView)findViewById(R.id.message_status);
        viewMessageInfo = findViewById(R.id.message_info);

        tvAppState = (TextView)findViewById(R.id.app_state);

        viewTalkScreen = findViewById(R.id.talk_screen);
        viewContactNotSelected = findViewById(R.id.contact_not_selected);
        viewContactInfo = findViewById(R.id.contact_info);

        // Only the two info panels get theme-specific backgrounds; the rest follows the theme set
        // above.
        if (Preferences.isDayTheme())
        {
            viewMessageInfo.setBackgroundResource(R.drawable.parks_bg_simple_day);
            viewContactInfo.setBackgroundResource(R.drawable.parks_bg_simple_day);
        }
        else
        {
            viewMessageInfo.setBackgroundResource(R.drawable.parks_bg_simple);
            viewContactInfo.setBackgroundResource(R.drawable.parks_bg_simple);
        }

        // Caps the button height at the talk_button_size dimension.
        btnTalk.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.talk_button_size));
        btnTalk.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Every touch event goes to the talk logic, and its return value decides whether
                // the event is consumed, so press and release are handled there rather than by a
                // click listener.
                return Core.getZello().onTouchTalk(event);
            }
        });

        View btnChangeContact = findViewById(R.id.change_contact);
        btnChangeContact.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The views are not changed here; the contact panel changes only when the listener
                // reports a contact.
                Core.getZello().selectContact();
            }
        });

        View messagesBtn = findViewById(R.id.messagesBtn);
        messagesBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DrvMessages.showMessageChains();
            }
        });

        View alarmBtn = findViewById(R.id.alarmBtn);
        alarmBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Core.alarm();
            }
        });
    }

    /**
     * Обновить данные
     */
    private void update()
    {
        // Runs from onResume after the listener is registered, so state the object reports in
        // answer reaches this screen; the busy status is cleared while the screen is visible.
        Core.getZello().updateZelloAct();
        Core.getZello().setStatusBusy(false);
    }

    /**
     * Слушатель Zello: каждое изменение передаётся своему обработчику
     */
    private Zello.IZelloActListener zelloActListener = new Zello.IZelloActListener() {
        @Override
        public void updateAppState(AppZelloState zelloAppState)
        {
            // Each callback only posts its object as msg.obj to the matching Handler, so view
            // changes happen on the main thread that created the handlers, whatever thread calls
            // the listener.
            appStateHandler.obtainMessage(0, zelloAppState).sendToTarget();
        }

        @Override
        public void updateMessageState(AppZelloMessage zelloMessage)
        {
            messageStateHandler.obtainMessage(0, zelloMessage).sendToTarget();
        }

        @Override
        public void updateSelectedContact(AppZelloContact contact)
        {
            selectedContactHandler.obtainMessage(0, contact).sendToTarget();
        }
    };

    /**
     * Обработчик состояния приложения
     */
    private Handler appStateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            AppZelloState appState = (AppZelloState) msg.obj;
            // Kept for onStop, which passes it back to the object from Core.getZello().
            isBusy = appState.isBusy;

            // When unavailable, the talk controls are hidden and the state text shown; when
            // available the text is hidden instead.
            if (appState.available)
            {
                tvAppState.setVisibility(View.GONE);
                viewTalkScreen.setVisibility(View.VISIBLE);
            }
            else
            {
                tvAppState.setText(appState.state);
                tvAppState.setVisibility(View.VISIBLE);
                viewTalkScreen.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Обработчик смены контакта
     */
    private Handler selectedContactHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            AppZelloContact contact = (AppZelloContact) msg.obj;

            // Icon and texts change only for a selected contact; with none, the old values stay
            // but their panel becomes INVISIBLE, which keeps its space in the layout.
            if (contact.selected)
            {
                imgContactStatus.setImageDrawable(Core.getMainContext().getResources().getDrawable(contact.imgContactStatus));
                tvContactName.setText(contact.displayName);
                tvContactStatus.setText(contact.contactStatus);
            }
            viewContactNotSelected.setVisibility(contact.selected ? View.INVISIBLE : View.VISIBLE);
            viewContactInfo.setVisibility(contact.selected ? View.VISIBLE : View.INVISIBLE);

            // Talking is enabled by canTalk alone, whatever the selected flag says.
            btnTalk.setEnabled(contact.canTalk);
        }
    };

    /**
     * Обработчик получения сообщения
     */
    private Handler messageStateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            AppZelloMessage message = (AppZelloMessage) msg.obj;

            // A message that is neither incoming nor outgoing hides the panel without changing its
            // texts.
            if (message.outgoing || message.incoming)
            {
                tvMessageName.setText(message.displayName);
                tvMessageStatus.setText(message.status);
                imgMessageStatus.setImageResource(message.imageID);

                // An incoming message clears the talk button's pressed look and any pending long
                // press; an outgoing one leaves the button as it is.
                if (!message.outgoing)
                    cancelMessageOut();
            }
            viewMessageInfo.setVisibility((message.incoming || message.outgoing) ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * Отменить отправку сообщения
     */
    private void cancelMessageOut()
    {
        // Only the button's view state changes; nothing is sent to the object from
        // Core.getZello().
        btnTalk.setPressed(false);
        btnTalk.cancelLongPress();
    }

    /**
     * Обработчик старта активити
     */
    @Override
    protected void onStart()
    {
        // Without a main context the process exits before the activity starts, since the handlers
        // and buttons all go through Core.
        if (Core.getMainContext() == null)
            System.exit(0);

        super.onStart();

        // Analytics session paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this, "");
    }

    /**
     * Обработчик разрушения активити
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Обработчик разворота активити
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Marks this screen as the foreground activity in Core until onPause clears it.
        Core.setActivityOnFirstPlane(this);
        // Registering here rather than in onCreate means state reaches this screen only between
        // onResume and onStop.
        Core.getZello().setZelloActListener(zelloActListener);

        update();
    }

    /**
     * Обработчик сворачивания активити
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Core.setActivityOnFirstPlane(null);
    }

    /**
     * Обработчик закрытия активити
     */
    @Override
    protected void onStop()
    {
        // The listener is removed before super.onStop so no more updates are posted to this
        // screen's handlers; the busy flag last seen is then handed back, undoing the false set in
        // update.
        Core.getZello().setZelloActListener(null);
        Core.getZello().setStatusBusy(isBusy);

        super.onStop();

        FlurryAgent.onEndSession(this);
    }

}
