/*
 * Shows the driver's main screen: a grid of parking buttons with car and order counts, buttons for
 * orders without a parking and for free prior orders, and a pop-up menu built from MenuText
 * entries. What is visible is decided in refreshParkings from the block, authorization and shift
 * state held by Core. Core calls back through the handler set in onCreate to rebuild the grid or
 * only the block timer. Most actions send a Network request and register a Handler, whose reply
 * opens the next screen after closing the loading dialog. Choices from the park and tariff menus
 * come back through onActivityResult, using the park id saved in mChooseParkId.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmnavigator.ui.MapActivity;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.misc.Enums.ParkColor;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.ui.BorderMenuActivity;
import ru.zenrenix.www.ui.ContextMenuActivity;
import ru.zenrenix.www.ui.OrderHistAct;
import ru.zenrenix.www.ui.OrdersListAct;
import ru.zenrenix.www.ui.ZelloAct;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.consts.Param;
import ru.zenrenix.www.misc.CrewState;

public class ParkListAct extends Activity {
    /**
     * Menu ids tag each menu row; menuClickListener, isEnabledMenuItem and isVisibleMenuItem all
     * switch on them, so each value must stay distinct.
     */
    private static final int MENU_NAVIGATION = 1;
    private static final int MENU_START_BORDER = 2;
    private static final int MENU_BALANCE = 4;
    private static final int MENU_SET_STATE = 5;
    private static final int MENU_START_SHIFT = 6;
    private static final int MENU_DISP_CALL = 7;
    private static final int MENU_MY_PRIOR_ORDERS = 8;
    private static final int MENU_PROFILE = 9;
    private static final int MENU_NEWS = 10;
    private static final int MENU_BUY_SHIFT = 11;
    private static final int MENU_SHIFTS_HIST = 12;
    private static final int MENU_ORDERS_HIST = 13;
    private static final int MENU_SETTINGS = 14;
    private static final int MENU_EXIT = 15;
	
	/**
	 * Kept so onPause can cancel an open exit dialog; the "no" button resets it to null.
	 */
	AlertDialog exitDialog = null;
	
    /**
     * Built in onCreate with the row and column counts for the current orientation, and refilled
     * on every refreshParkings.
     */
    FlipList flipList;
    
    private Button mFreeOrderBtn;
    private Button mPriorOrderBtn;
    /**
     * Id of the last tapped parking button, set in its click listener and read in onActivityResult
     * when the park menu returns; -1 until a park is tapped.
     */
    private int mChooseParkId = -1;
    
    /**
     * Pairs a menu id with its label; mText is not final because isVisibleMenuItem rewrites the
     * start-shift label each time the menu opens.
     */
    public class MenuText {
		int mId;
		String mText;
		
		public MenuText(int id, String text) {
			mId = id;
			mText = text;
		}
		
		/**
		 * The label is resolved through Core.getString when the activity object is created, so
		 * these texts are fixed for the instance except the start-shift one.
		 */
		public MenuText(int id, int rId) {
			mId = id;
			mText = Core.getString(rId);
		}
	}
    
    /**
     * Array order is the row order in the pop-up menu; rows that isVisibleMenuItem rejects are
     * skipped, not left as gaps.
     */
    MenuText[] menuStrings = {
        new MenuText(MENU_START_BORDER, R.string.menu_border),
        new MenuText(MENU_MY_PRIOR_ORDERS, R.string.menu_my_prior),
        new MenuText(MENU_BALANCE, R.string.menu_balance),
        new MenuText(MENU_NAVIGATION, R.string.menu_navigation),
        new MenuText(MENU_SET_STATE, R.string.menu_set_shift),
        new MenuText(MENU_START_SHIFT, R.string.menu_start_shift),
        new MenuText(MENU_DISP_CALL, R.string.menu_disp_call),
        new MenuText(MENU_PROFILE, R.string.menu_profile),
        new MenuText(MENU_BUY_SHIFT, R.string.menu_buy_shift),
        new MenuText(MENU_SHIFTS_HIST, R.string.menu_shift_hist),
        new MenuText(MENU_ORDERS_HIST, R.string.menu_orders_hist),
        new MenuText(MENU_NEWS, R.string.menu_news),
        new MenuText(MENU_SETTINGS, R.string.menu_setting),
        new MenuText(MENU_EXIT, R.string.menu_exit)
    };
    
    /**
     * Passed to showDialog; onCreateDialog builds the exit confirmation only for this id.
     */
    private final int DIALOG_EXIT = 1;
    
    /**
     * Static so setStatusText can be called without an activity reference; it points at the
     * loadingText view of the most recently created instance.
     */
    private static TextView sTextStatus;
    
    /**
     * Does nothing before any instance has set the view, and ignores a null text so the current
     * text stays.
     */
    public static void setStatusText(String pText) {
    	if (sTextStatus != null) {
    		if (pText != null)
    			sTextStatus.setText(pText);
    	}
    }

    @Override
    public void onCreate(Bundle icicle) {
    	// The theme is set before super.onCreate and setContentView so the inflated layout picks
    	// it up.
    	setTheme(Preferences.getTheme());
        super.onCreate(icicle);
        
        // we want to react on the hardware volume change within the Activity (no matter on which control has focus)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // исключим погашение экрана в зависимости от установленных настроек
        if (Preferences.getNoScreenTimeout()) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
        
        setContentView(R.layout.parks);
        
        // The menu panel starts hidden; openCloseMenu fills and shows it on demand.
        findViewById(R.id.menuPanel).setVisibility(View.GONE);
        
        // Assigned before the two setStatusText calls below so the initial connection text reaches
        // this instance's view.
        sTextStatus = (TextView) findViewById(R.id.loadingText);
        if (Network.getInstance().getConnectionServerState() == Network.SERVER_CONNECTED)
        	setStatusText(Core.getString(R.string.connected));
        else
        	setStatusText(Core.getString(R.string.no_connecting));
        
        mFreeOrderBtn = (Button) findViewById(R.id.no_parks_btn);
        // The label gets a second line with a count that starts at "(0)" and is replaced by
        // refreshParkings once Core has order data.
        mFreeOrderBtn.setText(getResources().getString(R.string.s_no_parks) + "\n(0)");
        mFreeOrderBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFreeOrders();
			}
		});
        mPriorOrderBtn = (Button) findViewById(R.id.free_prior_btn);
        mPriorOrderBtn.setText(getResources().getString(R.string.s_free_prior) + "\n(0)");
        mPriorOrderBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getPriorOrders();
			}
		});
        
        // обработка одновременного переворота экрана во время процесса соединения ждем диалоги
        // получим ссылку на глобальный контекст  и если экран перевернули то диалог будет уже другим
        if (icicle != null) {
        	// A non-null icicle means the activity was recreated, for example after rotation, so a
        	// loading dialog still on screen is moved onto this new instance.
        	if (LoadingDialog.getInstance(1).isShowing()) {
            	LoadingDialog.getInstance(1).replaceContext(this);
        	}
        }
        
        // Core posts to this handler: what == 1 only rewrites the block countdown text, and any
        // other value rebuilds the whole screen. It is cleared in onPause only when the activity
        // is finishing.
        Core.setRefreshParkingHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1)
					updateBlockTimer();
				else
					refreshParkings();
			}
        });
        
        // если ориентация экрана по умолчанию, то разметка считается портретной
        if (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0) {
        	// The true flag plus the portrait row and column preferences lay out the grid; the
        	// else branch uses the landscape pair.
        	flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), true,
        			Preferences.getPortParkRows(), Preferences.getPortParkCols());
		} else {
			flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), false,
        			Preferences.getLandParkRows(), Preferences.getLandParkCols());
		}
        
        View alarmButton = findViewById(R.id.alarmBtn);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	Core.alarm(); 
            }
        });
        View currentOrderButton = findViewById(R.id.orderBtn);
        currentOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	// Does nothing without a current order; refreshParkings also disables this button
            	// in that case.
            	if (Orders.getCurrentOrderState() != OrderState.None) {
            		Core.showCurrentOrder();
            	}
            }
        });
        ImgButton messagesButton = (ImgButton) findViewById(R.id.messagesBtn);
        messagesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	DrvMessages.showMessageChains();
            }
        });
        ImgButton radioButton = (ImgButton) findViewById(R.id.radioBtn);
        radioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	startActivity(new Intent(ParkListAct.this, ZelloAct.class));
            }
        });
        // Called again in onResume so a Zello setting changed in preferences takes effect on
        // return.
        setTeleratsiaAndMessagesBtn();
        View menuButton = findViewById(R.id.moreBtn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	openCloseMenu();
            }
        });

        // Fills the screen before the empty-settings check, which may open the preferences screen
        // on top.
        refreshParkings();
        
        checkPrefOnEmpty();
        
        Core.setIsShowParking(true);
    }
    
    /** если при старте приложения в настройках пусто, то просим инспользователя их заполнить */
    private void checkPrefOnEmpty() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	// The preferences screen opens only when address, port, login and password are all empty;
    	// if any one is filled, nothing happens.
    	if ("".equals(settings.getString("address", "")) 
    			&& "".equals(settings.getString("port", ""))
    			&& "".equals(settings.getString("login", ""))
    			&& "".equals(settings.getString("password", ""))) {
			Core.showToast(getString(R.string.fill_data_for_connection));
			startActivity(new Intent(this, PreferencesAct.class));
    	}
	}
    
    private void setTeleratsiaAndMessagesBtn() {
    	// The radio button and the messages button are never shown together: with Zello off only
    	// messages are visible, with it on only the radio.
    	if (!Preferences.getUseZello()) {
    		findViewById(R.id.radioBtn).setVisibility(View.GONE);
            findViewById(R.id.messagesBtn).setVisibility(View.VISIBLE);
    	} else {
    		findViewById(R.id.radioBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.messagesBtn).setVisibility(View.GONE);
    	}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        
        // Rebuilds the grid because parkings, orders or state may have changed while another
        // screen was in front.
        refreshParkings();
        if (Core.getDriverBlock()) 
        	updateBlockTimer();
        
        setTeleratsiaAndMessagesBtn();
        
        // Re-enables sound playback each time the screen comes back to the front.
        SoundManager.setIsPlay(true);
    }
    
    @Override
    protected Dialog onCreateDialog(int pId) throws NullPointerException {
        // Any id other than DIALOG_EXIT returns null.
        Dialog vDialog = null;
        if(pId == DIALOG_EXIT) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.s_exit_request));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.s_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog is cancelled before finishing this activity and asking Core to
                    // close the application.
                    dialog.cancel();
                    finish();
                    Core.closeApplication();
                }
            });
            builder.setNegativeButton(R.string.s_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
            		// Cleared so onPause does not try to cancel a dialog that is already gone.
            		exitDialog = null;
                    dialog.cancel();
                }
            });
            exitDialog = builder.create();
            vDialog = exitDialog;
        }
        return vDialog;
    }
    
    @Override
    protected void onPause() {
        // The refresh handler is dropped only on a real finish; on a configuration change the new
        // instance's onCreate replaces it.
        if (isFinishing()) {
        	Core.setRefreshParkingHandler(null);
        }
        // An exit dialog still open is cancelled when the screen is paused.
        if (exitDialog != null && exitDialog.isShowing()) {
        	exitDialog.cancel();
        }
        super.onPause();
    }
    
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pMsg) {
        boolean vResult = true;
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            View menuPanel = findViewById(R.id.menuPanel);
            if (menuPanel.getVisibility() == View.VISIBLE) {
            	menuPanel.setVisibility(View.GONE);
            }
            else {
                if (Orders.getCurrentOrderState() != OrderState.None) {
                    Core.showCurrentOrder();
                }
                else {
                	showDialog(DIALOG_EXIT);
                }
            }
        }
        else if (pKeyCode == KeyEvent.KEYCODE_MENU) {
            openCloseMenu();
        }
        else if (pKeyCode == KeyEvent.KEYCODE_CAMERA) {
            Core.alarm();
        }
        else {
            vResult = super.onKeyDown(pKeyCode, pMsg);
        }
        return vResult;
    }

    private void refreshParkings() 
    {
        // The alarm button is usable only after a successful authorization.
        findViewById(R.id.alarmBtn).setEnabled(Core.getSuccessAuth());
        
        {
            boolean vHasCurrentOrder = (Orders.getCurrentOrderState() != OrderState.None);
            findViewById(R.id.orderBtn).setEnabled(vHasCurrentOrder);
        }
        
        // Four exclusive screen states, checked in this priority: blocked, not authorized, on
        // shift, not on shift. Each branch shows exactly one of the block text, loading text, crew
        // state label with grid, or no-shift text.
        if (Core.getDriverBlock()) {
        	findViewById(R.id.currentCrewStateLabel).setVisibility(View.GONE);
            findViewById(R.id.loadingText).setVisibility(View.GONE);
            findViewById(R.id.noShiftText).setVisibility(View.GONE);
            findViewById(R.id.blockText).setVisibility(View.VISIBLE);
            findViewById(R.id.parksList).setVisibility(View.GONE);
            mFreeOrderBtn.setVisibility(View.GONE);
            mPriorOrderBtn.setVisibility(View.GONE);
            updateBlockTimer();
        }
        else if (!Core.getSuccessAuth()) {
            findViewById(R.id.currentCrewStateLabel).setVisibility(View.GONE);
            findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
            findViewById(R.id.noShiftText).setVisibility(View.GONE);
            findViewById(R.id.blockText).setVisibility(View.GONE);
            findViewById(R.id.parksList).setVisibility(View.GONE);
            mFreeOrderBtn.setVisibility(View.GONE);
            mPriorOrderBtn.setVisibility(View.GONE);
        }
        else {
            if (Core.getOnShift()) {
                findViewById(R.id.currentCrewStateLabel).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingText).setVisibility(View.GONE);
                findViewById(R.id.noShiftText).setVisibility(View.GONE);
                findViewById(R.id.blockText).setVisibility(View.GONE);
                findViewById(R.id.parksList).setVisibility(View.VISIBLE);
                mFreeOrderBtn.setVisibility(View.VISIBLE);
                mPriorOrderBtn.setVisibility(View.VISIBLE);
                // The grid is rebuilt from scratch on every refresh: startAdding, one addButton
                // per parking from Core, then finishAdding.
                flipList.startAdding();
                List<ParkingItem> list = Core.getParkingList();
                for(int i=0; i<list.size(); i++) {
                	ParkButton pb = new ParkButton(ParkListAct.this);
                    pb.setOnClickListener(new View.OnClickListener() {
                        // Builds the park menu items: the park name first, then orders and cars,
                        // then either register or leave depending on whether this is the driver's
                        // current park. The tapped park id is saved for onActivityResult.
                        public void onClick(View v) {
                        	ArrayList<String> items = new ArrayList<String>();
                        	try {
                        		Button button = (Button) v;
                                final ParkingItem li = (ParkingItem) button.getTag();
                                mChooseParkId = li.id;
                        		items.add(li.name);
                        		items.add(getString(R.string.btn_orders));
                        		items.add(getString(R.string.btn_cars));
                        		if (!checkButtonState(v)) {
                        			items.add(getString(R.string.btn_reg));
                        		} else {
                        			items.add(getString(R.string.btn_leavefrompark));
                        		}
                        		
                        	} catch (Exception e) {
							}
                        	try {
                            	Intent intent = new Intent(ParkListAct.this, ContextMenuActivity.class);
                            	intent.putStringArrayListExtra(Param.CM_ITEM_PARKS, items);
                                startActivityForResult(intent, Param.CM_REQUEST_PARKS);
							} catch (ActivityNotFoundException e) {
							}
                        }
                    });
                    // The tag must be set before setButtonParking, which reads the ParkingItem
                    // back from it.
                    pb.setTag(list.get(i));
                    setButtonParking(pb);
            		flipList.addButton(pb);
                }
            	flipList.finishAdding();
                String vText = Core.getCurrentCrewStateText();
                TextView tv = (TextView) findViewById(R.id.currentCrewStateLabel);
                tv.setText(vText);
                
                // Both counters are updated only when Core holds the parking and its orders array;
                // for example four orders give the label followed by "\n(4)".
                ParkingItem ordersWOParkParking = Core.ordersWOParkParking;
                ParkingItem freePriorOrdersParking = Core.freePriorOrdersParking;
                if (ordersWOParkParking != null
                		&& mFreeOrderBtn != null
                		&& ordersWOParkParking.orders != null) {
					mFreeOrderBtn.setText(new StringBuilder()
							.append(getResources().getString(
									R.string.s_no_parks))
							.append(String.format("\n(%s)",
											ordersWOParkParking.orders.length))
							.toString());
				}
                if (freePriorOrdersParking != null 
                		&& mPriorOrderBtn != null
                		&& freePriorOrdersParking.orders != null) {
                	mPriorOrderBtn.setText(new StringBuilder()
							.append(getResources().getString(
									R.string.s_free_prior))
							.append(String.format("\n(%s)",
											freePriorOrdersParking.orders.length))
							.toString());
                }
            }
            else {
                findViewById(R.id.currentCrewStateLabel).setVisibility(View.GONE);
                findViewById(R.id.loadingText).setVisibility(View.GONE);
                findViewById(R.id.noShiftText).setVisibility(View.VISIBLE);
                findViewById(R.id.blockText).setVisibility(View.GONE);
                findViewById(R.id.parksList).setVisibility(View.GONE);
                mFreeOrderBtn.setVisibility(View.GONE);
                mPriorOrderBtn.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Fills one button from its tagged ParkingItem. The driver's current park gets a cyan multiply
     * tint; with queue position 3, 5 cars and 2 orders its stat reads "3#5:2", and without a
     * position "5:2". Other parks show "cars:orders".
     */
    private void setButtonParking(ParkButton parkButton)
    {
    	final ParkingItem li = (ParkingItem) parkButton.getTag();
    	parkButton.setParkName(li.name);
        if (li.id == Core.getInstance().getMyCurrentParking())
        {
            parkButton.getBackground().setColorFilter(Color.rgb(146, 249, 255),
            		PorterDuff.Mode.MULTIPLY);
            
            if (Core.getInstance().getMyParkingPosition() != -1)
            {
            	parkButton.setParkStat(String.valueOf(Core.getInstance().getMyParkingPosition()) + 
            			"#" + li.carsCount + ":" + li.orders.length);
            	parkButton.setParkColor(ParkColor.CurrentPark);
            }
            else {
            	parkButton.setParkStat(li.carsCount + ":" + li.orders.length);
            	parkButton.setParkColor(ParkColor.HasOrdersAndCars);
            }
        }
        else
        {
            parkButton.setParkStat(String.valueOf(li.carsCount)+":"+li.orders.length);

            // Orders with no cars get their own color, orders with cars another; a park with no
            // orders keeps the button's default color.
            if (li.orders.length > 0 && li.carsCount == 0) {
                parkButton.setParkColor(ParkColor.HasOrdersNoCars);
            }
            else if (li.orders.length > 0) {
                parkButton.setParkColor(ParkColor.HasOrdersAndCars);
            }
        }
    }
	/**
	 * True when the tapped button's park is the driver's current park; decides between the
	 * register and leave items.
	 */
	private boolean checkButtonState(View v) {
		final ParkingItem li = (ParkingItem) v.getTag();
        if (li.id == Core.getInstance().getMyCurrentParking()) { return true; }
        return false;
	}
	
    /**
     * Writes the remaining block time, formatted by Utils.timeSec2String, into the s_until_lockout
     * template.
     */
    private void updateBlockTimer() {
        TextView blockTL = (TextView) findViewById(R.id.blockText);
        blockTL.setText(String.format(Core.getString(R.string.s_until_lockout), 
        		Utils.timeSec2String(Core.getDriverBlockRemainderSec())));
    }

    /**
     * Toggles the pop-up menu. Each opening rebuilds all rows, so visibility, enabled state and
     * the start/stop shift label reflect the state at that moment.
     */
    private void openCloseMenu() {
        LinearLayout menuPanel = (LinearLayout) findViewById(R.id.menuPanel);
        if (menuPanel.getVisibility() != View.VISIBLE) {  
        	
        	LayoutInflater li = getLayoutInflater();
            
            // A scroll view wraps the vertical list so a long menu can scroll inside the panel.
            ScrollView scroll = new ScrollView(this);
            LayoutParams scrollLPar = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
            		LayoutParams.FILL_PARENT);
            scroll.setLayoutParams(scrollLPar);
            
            LinearLayout menu = new LinearLayout(this);
            menu.setOrientation(LinearLayout.VERTICAL);
            menu.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,
            		LayoutParams.WRAP_CONTENT));
            
            // Old rows are removed first so repeated openings do not stack copies.
            menuPanel.removeAllViews();
			menuPanel.addView(scroll);
			scroll.addView(menu);
            
            for(int i=0; i<menuStrings.length; i++) {
            	
            	if (!isVisibleMenuItem(menuStrings[i]))
                	continue;
                
                // The enabled flag is applied to both the row and its text, so a disabled item
                // looks greyed and ignores clicks.
                boolean b = isEnabledMenuItem(menuStrings[i].mId);
                
                View menuRow = li.inflate(R.layout.menu_row, null);
                ((TextView) menuRow.findViewById(R.id.text)).setText(menuStrings[i].mText);
                menuRow.findViewById(R.id.text).setEnabled(b);
                // The MenuText is stored as the tag so menuClickListener can read the chosen id.
                menuRow.setTag(menuStrings[i]);
                menuRow.setEnabled(b);
                menuRow.setOnClickListener(menuClickListener);
                
                menu.addView(menuRow);
            }
            
            // If the animation cannot be started, the error is printed and the panel is still
            // shown.
            try {
            	menuPanel.startAnimation(Core.getInPopupBottomAnimation());
			} catch (Exception e) {
				e.printStackTrace();
			}
            menuPanel.setVisibility(View.VISIBLE);
        }
        else {
        	
        	try {
        		menuPanel.startAnimation(Core.getOutPopupBottomAnimation());
			} catch (Exception e) {
				e.printStackTrace();
			}
        	menuPanel.setVisibility(View.GONE);
        }
    }
    
    /**
     * Ids without a case here, such as settings, news and exit, are always enabled.
     */
    private boolean isEnabledMenuItem(int id) {
    	
    	switch (id) {
		case MENU_SET_STATE: // смена состояния
			// Changing crew state needs a shift, authorization, no block and no current order.
			if (Core.getOnShift() && Core.getSuccessAuth() && !Core.getDriverBlock() &&
					Orders.getCurrentOrderState() == OrderState.None)
				return true;
			else
				return false;

		case MENU_NAVIGATION: // Навигация
			return Preferences.getUseTMNavigator();
			
		case MENU_PROFILE: // досье
			return Core.getSuccessAuth();
			
		case MENU_BALANCE: // баланс
			return Core.getSuccessAuth() && !Core.getDriverBlock();
			
		case MENU_START_BORDER: // выезд на заказ
			// Starting a border trip needs no current order, a shift, and a crew system state that
			// is neither unavailable nor on order.
			if (Orders.getCurrentOrderState() == OrderState.None && 
				CrewStates.getCurrentCrewSystemState() != CrewState.CREW_SYSTEM_STATE_NOT_AVAIL &&
				CrewStates.getCurrentCrewSystemState() != CrewState.CREW_SYSTEMSTATE_ON_ORDER &&
				Core.getOnShift())
				return true;
			else
				return false;
			
		case MENU_START_SHIFT: // начать смену
			if (Core.getSuccessAuth() && !Core.getDriverBlock())
				return true;
			else
				return false;
			
		case MENU_DISP_CALL: // связь с диспетчером
			return Core.getSuccessAuth() && !Core.getDriverBlock();
			
		case MENU_ORDERS_HIST:
			return Core.getSuccessAuth() && !Core.getDriverBlock();
			
		case MENU_MY_PRIOR_ORDERS:
			return Core.getSuccessAuth() && !Core.getDriverBlock();
			
		case MENU_BUY_SHIFT:
			return Core.getSuccessAuth() && !Core.getDriverBlock();
			
		case MENU_SHIFTS_HIST:
			return Core.getSuccessAuth() && !Core.getDriverBlock();
		}
    	
    	return true;
    }
    
    /**
     * Besides deciding visibility, this sets the start-shift row label to "stop shift" or "start
     * shift" according to Core.getOnShift.
     */
    private boolean isVisibleMenuItem(MenuText mt) {
    	
    	switch (mt.mId) {
		case MENU_SHIFTS_HIST: // история смен
		case MENU_BUY_SHIFT: // купить смену
			return Core.getInstance().getUseShifts();

		case MENU_ORDERS_HIST: // история заказов
			return Core.getUseOrdersHistory();
			
		case MENU_START_SHIFT: // начать/закончить смену
			// With automatic shift begin/end enabled, the manual shift item is hidden.
			if (Preferences.getAutoBeginEndShift())
				return false;
			
			if (Core.getOnShift())
				mt.mText = Core.getString(R.string.menu_stop_shift);
			else
				mt.mText = Core.getString(R.string.menu_start_shift);
			
			return true;
		}
    	
    	return true;
    }
    
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The menu is always visible when a row is clicked, so this call hides it before the
			// action runs.
			openCloseMenu();
			
	        MenuText menuText = (MenuText) v.getTag();
	        switch(menuText.mId) {
	            case MENU_NAVIGATION: {
	            	// открыть модуль навигации
	            	Intent startNav = new Intent(ParkListAct.this, 
	    					MapActivity.class);
	            	startActivity(startNav);
	                break;
	            }
	            case MENU_BALANCE:
                    // The reply handler is set before the request is sent: the balance reply is
                    // read on the connection's thread, not through the main looper.
                    Network.getInstance().setBalanceReqHandler(new Handler()  {
                        @Override
                        public void handleMessage(Message msg) {

                            float balance = msg.getData().getFloat("balance");
                            
                            Core.getInstance().sayBalance(balance);
                                
                            try {
                            	LoadingDialog.getInstance(1).close();
							} catch (Exception e) {
								e.printStackTrace();
							}
                        }
                    });
	            	Network.getInstance().sendBalanceReq();
	                break;
	            case MENU_SET_STATE: {
	            	Intent i = new Intent(ParkListAct.this, SetCrewStateAct.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
	                break;
	            }
	            case MENU_PROFILE:
	            	Core.showDriverInfo();
	                break;
	            case MENU_START_SHIFT:
	                // Sends the opposite of the current shift state, so the same item starts or
	                // ends a shift.
	                if (Core.getOnShift()){
	                	Network.getInstance().sendOnShift(false);
					} else {
	                	Network.getInstance().sendOnShift(true);
					}
	                break;
	            case MENU_DISP_CALL:
	                Core.makeDispCall(ParkListAct.this);
	            	break;
	            case MENU_SETTINGS: {
	            	Intent menuIntent = new Intent(ParkListAct.this, PreferencesAct.class);
	            	menuIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    			startActivity(menuIntent);
				}
	            	break;
	            case MENU_EXIT:
	                showDialog(DIALOG_EXIT);
	                break;
	            case MENU_START_BORDER: {
	            	// если нет подключения, то выезд на заказ не возможен
        			if (!Core.getInstance().connectionConfirmed) {
        				Core.showToast(R.string.must_connect);
        				break;
        			}
        			
        			// если смену не начали или состояние системы не свободно
        			if(!Core.getOnShift() || CrewStates.getCurrentCrewSystemState() == CrewState.CREW_SYSTEM_STATE_NOT_AVAIL) {
        				Core.showToast(R.string.warn_must_start_smen);
        	            break;
        			}
        			
                    if (Orders.getCurrentOrder() != null ||
                			Orders.getCurrentOrderState() == OrderState.Border ||
                			CrewStates.getCurrentCrewSystemState() == CrewState.CREW_SYSTEMSTATE_ON_ORDER) {
                		Core.showToast(R.string.warn_have_order);
                		break;
                	}
                    
                	// заполняем список тарифов для Выезда на заказ
                	ArrayList<String> vTariffNames = new ArrayList<String>();
                    try {
	                	vTariffNames.add(Core.getString(R.string.order_str_tariff));
					
	                	// With city ranges configured, one combined city/country entry is offered;
	                	// otherwise city and country are listed separately.
	                	if (CityRanges.hasCities()) {
	                		vTariffNames.add(Core.getString(R.string.s_city_country));
	                	} else {
	                		vTariffNames.add(Core.getString(R.string.s_city));
	                		vTariffNames.add(Core.getString(R.string.s_country));
                    }
	                	vTariffNames.add(Core.getString(R.string.s_hourly));
                    } catch (Exception e) {
    				}

                    try {
                        Intent intent = new Intent(ParkListAct.this, BorderMenuActivity.class);
                        intent.putStringArrayListExtra(Param.CM_ITEM_BORDER, vTariffNames);
                        startActivityForResult(intent, Param.CM_REQUEST_BORDER);
                    } catch (ActivityNotFoundException e) {
                    }
	            	}
	                break;
                case MENU_NEWS:
                	News.showNewsList();
                	break;
                	
                // показать мои предварительные заказы
                case MENU_MY_PRIOR_ORDERS:
                	// -3 selects the driver's own prior orders, next to -1 and -2 used by
                	// getFreeOrders and getPriorOrders.
                	Orders.openOrdersListAct(-3, ParkListAct.this);
                	break;
                	
                // показать смены 
                case MENU_BUY_SHIFT:
                	// Request 0 is sent, then the handler that closes the loading dialog and shows
                	// the plan is registered.
                	Network.getInstance().sendShiftPlanReq(0);
                	Network.getInstance().setShiftsPlanHandler(shiftsPlanHandler);
                	break;	
                	
                // лист-смен историк
                case MENU_SHIFTS_HIST:
                	Network.getInstance().sendShiftHistReq(0);
                	Network.getInstance().setShiftsHistHandler(shiftsHistHandler);
                	break;
                	
                case MENU_ORDERS_HIST:
                	Network.getInstance().sendOrdersHistoryReq(0);
                	Network.getInstance().setOrdersHistoryHandler(ordersHistoryHandler);
                	break;
	        }
		}
	};
	
	/**
	 * Opens the orders list when the reply arrives; a message with what == 1 opens nothing.
	 */
	private Handler parkingOrdersHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what != 1) {
		        Intent i = new Intent(ParkListAct.this, OrdersListAct.class);
		        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        startActivity(i);
			}
		}
	};
	
	/**
	 * Each reply handler closes loading dialog 1 before showing its result.
	 */
	private Handler shiftsPlanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.getInstance(1).close();
            Shifts.showPlan();
        }
    };

    private Handler shiftsHistHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.getInstance(1).close();
            Shifts.showHist();
        }
    };
    
    private Handler ordersHistoryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.getInstance(1).close();
            
            Intent i = new Intent(ParkListAct.this, OrderHistAct.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    };
    
    /**
     * The parking id -1 asks for orders without a parking; getPriorOrders uses -2 for free prior
     * orders.
     */
    private void getFreeOrders() 
	{
		Network.getInstance().sendParkingOrdersReq(-1);
		Network.getInstance().setParkingOrdersHandler(parkingOrdersHandler);
	}
	
	private void getPriorOrders() 
	{
		Network.getInstance().sendParkingOrdersReq(-2);
		Network.getInstance().setParkingOrdersHandler(parkingOrdersHandler);
	}
	
	@Override
	protected void onStart() 
	{
		//проверка перезапуска приложения после гибернации
		//если нет контекста главной Activity, завершаем приложение.
		if(Core.getMainContext() == null) {
			System.exit(0);
		}
		super.onStart();
		// Analytics session opened here and closed in onStop, one per visible period.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Results other than RESULT_OK, or those without data, are ignored.
	    if ((data != null) && (resultCode == Activity.RESULT_OK))
	    	    
		    switch (requestCode) {
		        case Param.CM_REQUEST_PARKS: {
		        	String item = data.getStringExtra(Param.CM_ITEM_PARKS);
		        	// The returned item is matched by its displayed text, so the strings here must
		        	// equal the ones added in the park button's click listener.
		        	if (item.equals(getString(R.string.btn_orders))) {
		        		Network.getInstance().sendParkingOrdersReq(mChooseParkId);
		        		Network.getInstance().setParkingOrdersHandler(parkingOrdersHandler);
		        	} else if (item.equals(getString(R.string.btn_cars))) {
		        		Network.getInstance().sendParkInfoReq(mChooseParkId);
		        		Network.getInstance().setParkingCrewsHandler(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								Intent i = new Intent(ParkListAct.this, CrewsListAct.class);
						        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						        startActivity(i);
							}
		        		});
		        	}
		        	// A second if chain: register sends the chosen park id, and leave sends -1
		        	// instead of a park.
		        	if (item.equals(getString(R.string.btn_reg))) {
		        		Network.getInstance().sendParkingRegister(mChooseParkId);
					}else if (item.equals(getString(R.string.btn_leavefrompark))) {
						Network.getInstance().sendParkingRegister(-1);
					}
		            break;
		        }
		        case Param.CM_REQUEST_BORDER: {
		        	String item = data.getStringExtra(Param.CM_ITEM_BORDER);
                    // первый пункт тарифа  по расстоянию
		        	if (item.equals(Core.getString(R.string.s_city_country)) ||
		                    item.equals(Core.getString(R.string.s_city))) {
		                	
		                Core.getTaximeterData().startBorder(false, false);
		                Core.showTaximeter();
		        	} 
		            else if(item.equals(Core.getString(R.string.s_country))) {
		                Core.getTaximeterData().startBorder(false, true);
		                Core.showTaximeter();
		                
		            } else if (item.equals(Core.getString(R.string.s_hourly))) {
		            	Core.getTaximeterData().startBorder(true, false);
		                Core.showTaximeter();
		            }
		            break;
		        }
		    }
	}
}
