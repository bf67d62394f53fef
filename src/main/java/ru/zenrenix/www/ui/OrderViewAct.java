package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import ru.zenrenix.www.AnimLongClickView;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.DriverReleaseTimeAct;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.ImgButton;
import ru.zenrenix.www.LoadingDialog;
import ru.zenrenix.www.MarketTariffAct;
import ru.zenrenix.www.MarketsStorage;
import ru.zenrenix.www.MarketsStorage.Market;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums.OrderState;
import ru.zenrenix.www.misc.Enums.OrderViewActEnum;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.misc.CrewState;

public class OrderViewAct extends Activity {

	private int viewType = 1;
	private OrderListItem thisOrder;
	private OrderState orderState;

	private boolean isMinutesVisible = false;
	private static long timeShowOrHideMinutes = 0;
	private Activity context;
	private Handler ordersQueueHandler;
	private Handler orderMarketHandler;
	private final int TYPE_TIMER_CONFIRM = 0;
	private final int TYPE_TIMER_ACCEPT = 1;
	private final int TYPE_TIMER_AT_PLACE = 2;
	private int typeTimer;
	// the list the order came from (Core.getOrdersListParkId(), or its kind's list for show)
	private int parkId;
	// the kind of the order given to show, null for the older intents
	private OrderViewActEnum ovae;
	// the order given to show, when the caller had it at hand
	private static OrderListItem shownOrder;
	
	public OrderViewAct(){
		super();
		ordersQueueHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The queue result is read from Orders, not from the message: 0 means added, 1 and
				// 2 are two failure texts, and any other value shows nothing.
				switch (Orders.instance.setOrderInQueueResult) {
				case 0:
		          Core.showToast(getString(R.string.order_added));
					break;
				case 1:
	          Core.showToast(getString(R.string.order_failed));
					break;
				case 2:
	          Core.showToast(getString(R.string.order_failed2));
					break;
				}
			}
		};
		
		
		// Shows the market response, closes any loading dialog and leaves the screen.
		orderMarketHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Core.showToast(getString(R.string.market_response));
				LoadingDialog.getInstance(0).close();
				finish();
			}
		};
	}
	
	boolean vertical;

	@Override
	public void onCreate(Bundle icicle) {
		setTheme(Preferences.getTheme());
		super.onCreate(icicle);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (Preferences.getNoScreenTimeout())
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		context = this;
    Core.setOrderViewActivity(this);
		vertical = getWindowManager().getDefaultDisplay().getOrientation() == 0 ? true
				: false;

	  // After a recreate such as rotation, a dialog still on screen is moved to this new activity
	  // instance.
	  if(icicle != null && LoadingDialog.getInstance(0).isShowing()) {
	    LoadingDialog.getInstance(0).replaceContext(context);
	  }

	  Network.getInstance().setMarketOrderHandler(orderMarketHandler);
	}
	
	/**
	 * Rebuilds the whole screen from the intent's "view" extra. It runs on every resume and on
	 * every new intent. Views 2 and 5 show the current order; views 1, 3 and 4 show the list entry
	 * at the "index" extra. The screen closes when no order resolves or the view type is unknown.
	 * With no extras at all, nothing is shown.
	 */
	private void update() {
		viewType = 0;
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			viewType = extras.getInt("view", 0);
			
			ovae = extras.containsKey("ovae") ? OrderViewActEnum.values()[extras.getInt("ovae")] : null;
			if(viewType == 2 || viewType == 5){
				thisOrder = Orders.getCurrentOrder();
			}
			else if (ovae != null) {
				parkId = extras.getInt("parkId", 0);
				thisOrder = shownOrder != null ? shownOrder : Orders.getOrderByTypeAndIndex(ovae, extras.getInt("index", 0));
			}
			else{
				parkId = Core.getOrdersListParkId();
				int indexOfList = extras.getInt("index", 0);
				// Out-of-range indexes are ignored rather than throwing; thisOrder then keeps its
				// previous value, or stays null and the screen closes.
				if ((indexOfList >= 0) && (indexOfList < Core.getOrdersList().size()))
					thisOrder = Core.getOrdersList().get(indexOfList);
			}
			if (thisOrder == null) {
        finish();
      } else {
        switch (viewType) {
          case 1:
            setContentView(R.layout.order_get);
            addOtherControl();
            minutesPopupPanel = findViewById(R.id.popupPanel);
            minutesPopupPanel.setVisibility(View.GONE);
            isMinutesVisible = false;
            View queueButton = findViewById(R.id.btnQueue);
            View minutesButton = findViewById(R.id.minutesButton);
            View byTimeButton = findViewById(R.id.byTimeButton);
            queueButton.setEnabled(false);
            minutesButton.setEnabled(false);
            byTimeButton.setEnabled(false);
            // Taking or timing an order is offered only when the crew state is 0, the current
            // state is not Border, and there is no current order. Otherwise only queueing is
            // possible.
            if ((CrewStates.getCurrentCrewSystemState() == CrewState.CREW_SYSTEM_STATE_WAITING)
                    && (Orders.getCurrentOrderState() != OrderState.Border)
                    && (Orders.getCurrentOrder() == null)) {
              // Enable buttons
              minutesButton.setEnabled(!thisOrder.isPrior);
              byTimeButton.setEnabled(thisOrder.isPrior);
              
              minutesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                  showOrHideMinutes();
                }
              });
              
              byTimeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                  getOrder((byte)-1);
                }
              });
            } else {
              // Enable queue button
              if (Orders.instance.queueOrdersCount > 0) {
                // Orders with no creating market can always be queued. Market orders can be queued
                // only if that market allows it and is known.
                if (thisOrder.creatorTaxiMarketId <= 0) {
                  queueButton.setEnabled(true);
                } else {
                  Market m = MarketsStorage.getMarketById(thisOrder.creatorTaxiMarketId);
                  if (m != null && m.canPutOrdersInQueue) {
                    queueButton.setEnabled(true);
                  }
                }
              }
              
              queueButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                  Network.getInstance().setQueueOrdersHandler(ordersQueueHandler);
                  Network.getInstance().sendSetOrderInQueue(thisOrder);
                  // Disabled after sending so the same order is not queued twice; the result
                  // arrives through ordersQueueHandler.
                  findViewById(R.id.btnQueue).setEnabled(false);
                }
              });
            }
            
            TextView orderText = (TextView) findViewById(R.id.orderText);
            orderText.setText(Orders.getText(thisOrder, this, OrderState.NewOrder, false, false));
            break;
          case 2: {
            // Current order
            orderState = Orders.getCurrentOrderState();
            switch (orderState) {
              case NewOrder:
                setContentView(R.layout.order_in);
                addOtherControl();
                minutesPopupPanel = findViewById(R.id.popupPanel);
                minutesPopupPanel.setVisibility(View.GONE);
                isMinutesVisible = false;
                orderText = (TextView) findViewById(R.id.orderText);
                orderText.setText(Orders.getText(thisOrder, this, orderState, true, false));
                
                minutesButton = findViewById(R.id.minutesButton);
                minutesButton.setEnabled(!thisOrder.isPrior);
                minutesButton.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    showOrHideMinutes();
                  }
                });
                
                byTimeButton = findViewById(R.id.byTimeButton);
                byTimeButton.setEnabled(thisOrder.isPrior);
                byTimeButton.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    confirmOrder((byte)-1);
                  }
                });
                
                // A zero timeout means there is no confirm countdown, so the refuse button keeps
                // its plain label.
                if(Orders.getTimeoutNewOrder() != 0){
                  int t = calcConfirmTimer();
                  updateTimeoutText(t);
                  typeTimer = TYPE_TIMER_CONFIRM;
                  timer.start();
                }
                else{
                  Button b = (Button)findViewById(R.id.refuseButton);
                  b.setText(R.string.btn_refusal);
                }

                prepareRefuseButton(true);
                break;
              case Confirmed:
                setContentView(R.layout.order_proc);
                addOtherControl();
                findViewById(R.id.waitingSumText).setVisibility(View.INVISIBLE);
                findViewById(R.id.clientAbsentBtn).setVisibility(View.GONE);
                findViewById(R.id.insideButton).setVisibility(View.GONE);
                findViewById(R.id.routeButton).setVisibility(View.GONE);
                findViewById(R.id.atPlaceButton).setEnabled(false);
                findViewById(R.id.refuseButton).setEnabled(false);
                findViewById(R.id.makeCallButton).setEnabled(false);
                findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                    Core.alarm();
                  }
                });
                
                orderText = (TextView) findViewById(R.id.orderText);
                orderText.setText(Orders.getText(thisOrder, this, orderState, true, false));
                TextView timerText = (TextView) findViewById(R.id.timerText);
                // -1 means no minutes were recorded for this order's confirmation, so the timer is
                // hidden.
                if(Orders.getLastConfirmOrderMinutes(thisOrder.id)!=-1){
                  timerText.setText(createTimerText(Orders.getLastConfirmOrderMinutes(thisOrder.id)*60));
                }
                else{
                  timerText.setVisibility(View.INVISIBLE);
                }
                break;
              
              case Accepted:
                setContentView(R.layout.order_proc);
                addOtherControl();
                TextView waitingSum = (TextView) findViewById(R.id.waitingSumText);
                waitingSum.setVisibility(View.INVISIBLE);
                findViewById(R.id.clientAbsentBtn).setVisibility(View.GONE);
                final ImgButton in_car = (ImgButton)findViewById(R.id.insideButton);
                in_car.setVisibility(View.VISIBLE);
                in_car.setEnabled(false);

                createRouteButton();
                findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                    Core.alarm();
                  }
                });
               
                orderText = (TextView) findViewById(R.id.orderText);
                orderText.setText(Orders.getText(thisOrder, this, orderState, true, false));
                final View atPlaceButton = findViewById(R.id.atPlaceButton);
                OnClickListener onClickListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Sends arrival, then marks the current order AtPlace and records the arrival
                    // time. The full current order screen is reopened only if the state actually
                    // changed. The taximeter is reset in every case before the view refreshes.
                    Network.getInstance().sendAtPlace();
                    if (Orders.getCurrentOrder() != null) {
                      OrderState prevState = Orders.getCurrentOrderState();
                      Orders.setCurrentOrderState(OrderState.AtPlace);
                      Orders.setLastAtPlaceOrderTime(Orders.getCurrentOrder().id);
                      
                      if (Core.getTaximeterData().getState() == TaximeterState.None) {
                        Core.getTaximeterData().reset();
                      }
                      
                      if (prevState != OrderState.AtPlace) {
                        Core.showCurrentOrder();
                      }
                    }
                    Core.getTaximeterData().reset();
                    refreshCurrentOrderView();
                  }
                };
                atPlaceButton.setOnClickListener(onClickListener);
                // Zero promised minutes means the driver is already there, so arrival is triggered
                // immediately by calling the same listener.
                if (Orders.getLastConfirmOrderMinutes(thisOrder.id) == 0) {
                  // Zero minutes: mark arrival right away
                  onClickListener.onClick(atPlaceButton);
                }
                
                prepareMakeCallButton();
                prepareRefuseButton(Orders.getEnableRefuseAfterConfirm(thisOrder));
                
                //set timer
                timerText = (TextView) findViewById(R.id.timerText);
                // The countdown runs when both confirm minutes and accept time are known, or for
                // any prior order, since && binds tighter than ||.
                if((Orders.getLastConfirmOrderMinutes(thisOrder.id)!=-1)&&(Orders.getLastAcceptOrderTime(thisOrder.id)!=0) || thisOrder.isPrior){
                  timerText.setText(createTimerText(calcAcceptTimer()));
                  typeTimer = TYPE_TIMER_ACCEPT;
                  timer.start();
                }
                else{
                    timerText.setVisibility(View.INVISIBLE);
                }
                
                break;
              
              case AtPlace:
                setContentView(R.layout.order_proc);
                addOtherControl();
                findViewById(R.id.waitingSumText).setVisibility(View.INVISIBLE);
                findViewById(R.id.atPlaceButton).setVisibility(View.GONE);
                findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                    Core.alarm();
                  }
                });
                
                orderText = (TextView) findViewById(R.id.orderText);
                orderText.setText(Orders.getText(thisOrder, this, orderState, true, false));

                createRouteButton();
                View insideButton = findViewById(R.id.insideButton);
                insideButton.setEnabled(true);
                // Boarding sets the state to Inside and starts the taximeter. An idle taximeter is
                // reset first; an active one only stops waiting. This screen then closes in favour
                // of the taximeter.
                insideButton.setOnClickListener(new View.OnClickListener(){
                  @Override
                  public void onClick(View v) {
                    Network.getInstance().sendInside();
                    Orders.setCurrentOrderState(OrderState.Inside);
                    
                    if (Core.getTaximeterData().getState() == TaximeterState.None) {
                      Core.getTaximeterData().reset();
                      Core.getTaximeterData().init();
                    } else {
                      Core.getTaximeterData().stopWaiting();
                      Core.getTaximeterData().init();
                    }
                    
                    Core.showTaximeter();
                    finish();
                  }
                });
                

                prepareMakeCallButton();
                prepareRefuseButton(Orders.getEnableRefuseAfterConfirm(thisOrder));
                
                View btn = findViewById(R.id.clientAbsentBtn);
                // Absence can be reported only once per order. The reply handler shows whether the
                // client's phone became visible and, if so, rebuilds the screen to show it.
                if(Orders.getCurrentOrder().clientAbsent)
                  btn.setEnabled(false);
                else{
                  btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // waiting for sending absent client
                      final Handler h = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                          LoadingDialog.getInstance(0).close();
                          if (ServerSettings.isVisiblePhone(Orders.getCurrentOrderState(), true, Orders.getCurrentOrder().clientAbsent)) {
                            // phone visible
                            Core.showToast(R.string.s_phone_received);
                            update();
                          } else {
                            // phone is not visible
                            Core.showToast(R.string.s_client_not_go);
                          }
                        }
                      };
                      Network.getInstance().sendClientAbsent(h);
                      findViewById(R.id.clientAbsentBtn).setEnabled(false);
                    }
                  });
                }

                //set timer
                timerText = (TextView) findViewById(R.id.timerText);
                // Unlike the accept case, a prior order is timed here only when it has a non-zero
                // scheduled time.
                if((Orders.getLastConfirmOrderMinutes(thisOrder.id)!=-1)&&(Orders.getLastAcceptOrderTime(thisOrder.id)!=0) || thisOrder.preTimeMsec!=0){
                  timerText.setText(createTimerText(calcAtPlaceTimer()));
                  typeTimer = TYPE_TIMER_AT_PLACE;
                  timer.start();
                }
                else{
                  timerText.setVisibility(View.INVISIBLE);
                }
                
              break;
            }
          }
          break;

          case 3:
            // Предзаказ свободный
            setContentView(R.layout.order_pre);

            addOtherControl();
            TextView tv = ((TextView) findViewById(R.id.orderText));
            tv.setText(Orders.getText(thisOrder, this, OrderState.NewOrder, false, false));

            View getButton = findViewById(R.id.getButton);
            getButton.setEnabled(true);
            getButton.setOnClickListener(new OnClickListener(){
              @Override
              public void onClick(View v) {
                Network.getInstance().sendGetPreOrder(thisOrder.id);
                finish();
              }
            });
            break;
          case 4:
            // Мой предзаказ
            setContentView(R.layout.order_my_pre);
            addOtherControl();
            tv = ((TextView) findViewById(R.id.orderText));
            tv.setText(Orders.getText(thisOrder, this, OrderState.NewOrder, false, false));

            View refuseButton = findViewById(R.id.refuseButton);
            ((ImgButton) refuseButton).setAnimView(((AnimLongClickView) findViewById(R.id.topmostView)));
            // The refuse button is hidden when prior orders cannot be refused. A long press
            // disables it, sends the cancellation, and closes the screen when the reply handler
            // fires.
            if (Orders.instance.getCanRefusePreOrder()) {
              refuseButton.setVisibility(View.VISIBLE);
            } else {
              refuseButton.setVisibility(View.GONE);
            }
          
            refuseButton.setOnLongClickListener(new OnLongClickListener() {
              @Override
              public boolean onLongClick(View v) {
                findViewById(R.id.refuseButton).setEnabled(false);
                if (Network.getInstance().getConnectionServerState() == Network.SERVER_DISCONNECTED) {
                  Core.showToastLong(getString(R.string.s_say_disp_notif), Toast.LENGTH_SHORT);
                }
                
                Network.getInstance().setPriorOrderCancelDrvHandler(new Handler() {
                  @Override
                  public void handleMessage(Message msg) {
                    Core.showToastLong(getString(R.string.order_pre_cancel), Toast.LENGTH_SHORT);
                    OrderViewAct.this.finish();
                  }
                });
                Network.getInstance().sendPriorOrderCancelDrv(thisOrder.id);
                return true;
              }
            });
            
        
          break;
          case 5: {
            setContentView(R.layout.order_release);

            addOtherControl();
            TextView tv1 = ((TextView) findViewById(R.id.orderText));
            tv1.setText(Orders.getText(thisOrder, this, OrderState.Inside, false, false));
          
            findViewById(R.id.alarmBtn).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                Core.alarm();
              }
            });

            createRouteButton();
            findViewById(R.id.btnTaxometr).setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                OrderViewAct.this.finish();
              }
            });
           
            View br = findViewById(R.id.btnRelease);
            if (Core.getUseDriverRelease()) {
              br.setVisibility(View.VISIBLE);
              br.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  startActivity(new Intent(OrderViewAct.this, DriverReleaseTimeAct.class));
                }});
            } else {
              br.setVisibility(View.GONE);
            }
            break;
          }
          case 6:
            // An order of the history or a part of a combined order: its text only.
            setContentView(R.layout.order_view_text);
            addOtherControl();
            ((TextView) findViewById(R.id.orderText)).setText(ovae == OrderViewActEnum.OrderHistory
                ? Orders.getTextForHist(thisOrder, this) : Orders.getText(thisOrder, this, Orders.getCurrentOrderState(), true, false));
            break;
          default:
            finish();
            break;
        }
      }
		}
	}

	/**
	 * Opens the card of the order of kind ovae at index of its list (a part of a combined order by
	 * its id). This screen shows one order at a time, so there is no part to scroll to.
	 */
	public static void show(Context context, OrderViewActEnum ovae, int index, int scrollToPart) {
		show(context, index, ovae, null);
	}

	/**
	 * Opens the card of the order of kind ovae; order is the order itself when the caller has it,
	 * index its place in its list.
	 */
	public static void show(Context context, int index, OrderViewActEnum ovae, OrderListItem order) {
		shownOrder = order;
		Intent intent = new Intent(context, OrderViewAct.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("view", getViewType(ovae));
		intent.putExtra("index", index);
		intent.putExtra("ovae", ovae.ordinal());
		intent.putExtra("parkId", ovae == OrderViewActEnum.MyPreOrder ? -3 : ovae == OrderViewActEnum.InQueueOrder ? -4 : ovae == OrderViewActEnum.RequestOrder ? -5 : 0);
		context.startActivity(intent);
	}

	/**
	 * The view of this screen for an order kind: 2 the current order (5 once the client is
	 * inside), 5 the order inside, 4 my prior order, 1 an order to take (requested or queued), 6
	 * the text of a history order or of a combined part.
	 */
	private static int getViewType(OrderViewActEnum ovae) {
		switch (ovae) {
			case CurrentOrder:
				return Orders.getCurrentOrderState() == OrderState.Inside ? 5 : 2;
			case InsideOrder:
				return 5;
			case MyPreOrder:
				return 4;
			case RequestOrder:
			case InQueueOrder:
				return 1;
			default:
				return 6;
		}
	}

	public int getOrderId() {
		return thisOrder == null ? 0 : thisOrder.id;
	}

	/** 0 for the current order, which is in no list. */
	public int getParkId() {
		return viewType == 2 || viewType == 5 ? 0 : parkId;
	}

	/** The order on the screen when it is of kind ovae, otherwise null. */
	public OrderListItem getThisOrder(OrderViewActEnum ovae) {
		return ovae == this.ovae ? thisOrder : null;
	}

  /**
   * Labels the screen with the order number when the layout has that field and the number is
   * positive, then sets up the market tariff button.
   */
  private void addOtherControl() {
    TextView text_order_id = (TextView) findViewById(R.id.text_order_id);
    if ((text_order_id != null) && (thisOrder != null)) {
      text_order_id.setText(getString(R.string.s_order));
      if (thisOrder.id > 0) {
        text_order_id.setText(getString(R.string.s_order) + " " + thisOrder.id); 
      }
    }
    createOECButton();
  }

  private void createOECButton() {
    // Open market tariff button
    View oecButton = findViewById(R.id.btnMarketTariff);
    if (oecButton != null) {
        // The tariff button appears only for market orders that carry a fixed sum or a tariff id.
        if (thisOrder.creatorTaxiMarketId > 0 && (thisOrder.marketFixedSum > 0 || thisOrder.marketTariffId > 0)) {
          oecButton.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                  Intent i = new Intent(context, MarketTariffAct.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("orderid", thisOrder.id).putExtra("viewType", viewType);
                  startActivity(i);
              }
          });
          oecButton.setVisibility(View.VISIBLE);
        } else {
          oecButton.setVisibility(View.GONE);
        }
    }
  }

  // Create route button
  private void createRouteButton() {
    if (Preferences.getUseNavigator()) {
      ImgButton route_btn = (ImgButton) findViewById(R.id.routeButton);
      route_btn.setVisibility(View.VISIBLE);
              
      route_btn.setOnClickListener(new OnClickListener(){
        @Override
        public void onClick(View v) {
          // The preference is checked again at click time, because it may have changed since the
          // button was shown.
          if (Preferences.getUseNavigator()) {
            Core.startNavigator(OrderViewAct.this, 0, Orders.getCurrentOrder().route);
          }
        }
      });
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_CAMERA) {
      Core.alarm();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Ticks once per second and recomputes the value for the countdown selected by typeTimer.
   * Confirm mode drives the refuse button label and ends the screen at zero. Accept and at-place
   * modes keep counting past zero and show the remaining time in red.
   */
  private EverySecTimer timer = new EverySecTimer() {
    int t;
    @Override
    public void onTick() {
      t = 0;
      switch (typeTimer) {
        case TYPE_TIMER_CONFIRM:
          t = calcConfirmTimer();
          break;
        case TYPE_TIMER_ACCEPT:
          t = calcAcceptTimer();
          break;
        case TYPE_TIMER_AT_PLACE:
          t = calcAtPlaceTimer();
          break;
      }
      switch (typeTimer) {
        case TYPE_TIMER_CONFIRM:
          updateTimeoutText(t);
          // When the confirm window runs out, the tick drops the current order, resets the state
          // to None and closes the screen. It calls stop() first, so no later tick can repeat
          // this.
          if (t <= 0) {
            stop();
            Orders.setCurrentOrder(null);
            Orders.setCurrentOrderState(OrderState.None);
            finish();
          }
          break;
        case TYPE_TIMER_ACCEPT:
          ((TextView) findViewById(R.id.timerText)).setText(createTimerText(t));
          if (t < 0)
            ((TextView) findViewById(R.id.timerText)).setTextColor(Color.RED);
          break;
        case TYPE_TIMER_AT_PLACE:
          ((TextView) findViewById(R.id.timerText)).setText(createTimerText(t));
          if (t < 0)
            ((TextView) findViewById(R.id.timerText)).setTextColor(Color.RED);
          break;
      }
    }
  };
	private View minutesPopupPanel;
  /**
   * Each minutes button label is parsed as a byte and sent: the order is taken in view 1 or
   * confirmed in view 2. Labels must fit in a byte.
   */
  private View.OnClickListener minutesOnClickListener = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      switch(viewType){
      case 1:
        getOrder(Byte.decode((String)((Button)v).getText()));
        break;
      case 2:
        confirmOrder(Byte.decode((String)((Button)v).getText()));
        break;
      }
    }
  };
  
	@Override
	protected void onPause() {
		super.onPause();
		timer.stop();
		// Handlers and the global activity reference are cleared only when the screen is really
		// closing, not on a simple pause; the timer is stopped in both cases.
		if (isFinishing()) {
		  Network.getInstance().setPriorOrderCancelDrvHandler(null);
      LoadingDialog.getInstance(0).close();  // close if not closed yet
			Core.setOrderViewActivity(null);
		}
	}

	private void showOrHideMinutes() {
		// Taps within 500 ms of the last toggle are ignored. The timestamp is static, so this
		// applies across all instances of this screen.
		if ((SystemClock.uptimeMillis() - timeShowOrHideMinutes) >= 500) { // 500
																			// ms
																			// to
																			// ignore
																			// too
																			// quick
																			// taps
			timeShowOrHideMinutes = SystemClock.uptimeMillis();
			if (isMinutesVisible == false) {
				isMinutesVisible = true;
				Button atPlaceButton = ((Button) findViewById(R.id.atPlaceButton));
				atPlaceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch(viewType){
						case 1:
							getOrder((byte) 0);
							break;
						case 2:
							confirmOrder((byte) 0);
							break;
						}
					}
				});
				Button b;
				// Eight minute slots fill from the templates, and unused slots are hidden. When
				// the first slot of a row is unused, the whole row (slots 0-3 or 4-7) is hidden.
				// With no templates the layout labels are kept, and only non-empty buttons get a
				// click listener.
				for (int i = 0; i < 8; i++) {
					b = (Button) minutesPopupPanel.findViewWithTag(("min" + i));
					if (Orders.getMinutesTemplatesSize() > 0) {
						if (i < Orders.getMinutesTemplatesSize()) {
							b.setText(Orders.getMinutesTemplates(i));
						} else {
							b.setVisibility(View.INVISIBLE);
							if (i == 0)
								((TableRow) findViewById(R.id.minutes1Row)).setVisibility(View.GONE);
							else if (i == 4)
								((TableRow) findViewById(R.id.minutes2Row)).setVisibility(View.GONE);
						}
					}
					if (!b.getText().equals("")) {
						b.setOnClickListener(minutesOnClickListener);
					} else {
						b.setOnClickListener(null);
					}
				}
				try {
					minutesPopupPanel.startAnimation(Core.getInPopupBottomAnimation());
				} catch (Exception e) {
					e.printStackTrace();
				}
				minutesPopupPanel.setVisibility(View.VISIBLE);
			} else {
				try {
					minutesPopupPanel.startAnimation(Core.getOutPopupBottomAnimation());
				} catch (Exception e) {
					e.printStackTrace();
				}
				minutesPopupPanel.setVisibility(View.GONE);
				isMinutesVisible = false;
			}
		}
	}
	
	/**
	 * Shows a loading dialog until the server replies. What 0 makes this the current Confirmed
	 * order, closes the order list and reopens as the current-order view; any other reply closes
	 * the screen.
	 */
	private void getOrder(byte minutes){
	  LoadingDialog.getInstance(0).show(context);
		Network.getInstance().setOrderGetedHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				LoadingDialog.getInstance(0).close();
			  
				if (msg.what == 0) {
					// Order confirmed
					Orders.setCurrentOrder(thisOrder);
					Orders.setCurrentOrderState(OrderState.Confirmed);
					Core.closeOrdersListActivity();
					refreshCurrentOrderView();
				} else {
					// Order confirm failed
				  finish();
				}
			}
		});
		Network.getInstance().sendGetOrder(thisOrder, minutes);
	}

	/**
	 * The state becomes Confirmed locally without waiting for a reply before the view refreshes.
	 */
	private void confirmOrder(byte minutes) {
		Network.getInstance().sendConfirmIncomingOrder(thisOrder, minutes);
		Orders.setCurrentOrderState(OrderState.Confirmed);
		
		refreshCurrentOrderView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		update();
	}
	
	/**
	 * Reopens this activity as the current-order view. REORDER_TO_FRONT reuses an existing
	 * instance, which then rebuilds through onNewIntent.
	 */
	private void refreshCurrentOrderView(){
	  // Refresh current order view
    Intent intent = new Intent(context, OrderViewAct.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.putExtra("view", 2);

    context.startActivity(intent);
	}
	
	/**
	 * Negative remaining seconds are shown as 0 on the refuse label.
	 */
	private void updateTimeoutText(int t){
	  if(t > 0) {
      ((Button)findViewById(R.id.refuseButton)).setText("("+t+") "+getString(R.string.btn_refusal));
    } else {
      ((Button)findViewById(R.id.refuseButton)).setText("("+0+") "+getString(R.string.btn_refusal));
    }
	}
  
  private String clientPhone;

  private void prepareMakeCallButton(){
    View b = findViewById(R.id.makeCallButton);
    clientPhone =  this.thisOrder.getClientPhone(Orders.getCurrentOrderState());
    b.setEnabled(!clientPhone.equals(""));
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Core.makeCall(clientPhone, context);
      }
    });
  }
  
  /**
   * The button stays hidden when not visible, but it is still wired. Core.sDriverCancelOrder
   * blocks repeat cancellations across screens until the server replies.
   */
  private void prepareRefuseButton(boolean visible){
    View b = findViewById(R.id.refuseButton);
    ((ImgButton) b).setAnimView(((AnimLongClickView)findViewById(R.id.topmostView)));
    
    if(!visible) {  
      b.setVisibility(View.GONE);
    }
    if (Core.sDriverCancelOrder)
      b.setEnabled(false);
    else
      b.setEnabled(true);
    
    b.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        findViewById(R.id.refuseButton).setEnabled(false);
        Core.sDriverCancelOrder = true;
        if (Network.getInstance().getConnectionServerState() == Network.SERVER_DISCONNECTED) {
              Core.showToastLong(getString(R.string.s_say_disp_notif), Toast.LENGTH_SHORT);
        }
        Network.getInstance().sendCancelOrder(thisOrder.id);
        Network.getInstance().setOrderRefuseHandler(new Handler(){
          @Override
          public void handleMessage(Message msg) {
            if (this != null) {
              finish();
            }
            Core.sDriverCancelOrder = false;
          }
        });
        return true;
      }
    });
  }

	/**
	 * Formats seconds as mm:ss, or h:mm:ss when at least one hour, with a leading "-" for negative
	 * values. For example, 3725 gives "1:02:05", -65 gives "-01:05" and 0 gives "00:00".
	 */
	private String createTimerText(int seconds){
		String min = "",sec = "", hour = "";
		String r;
		
		// The absolute value keeps the hours, minutes and seconds parts non-negative; the sign is
		// added back at the end.
		int h = Math.abs(seconds)/3600;
		if(h != 0)
			hour += h;
		
		int m = Math.abs(seconds)%3600/60;
		min += m;
		if(min.length()==1)
			min = "0" + min;
		
		int s = Math.abs(seconds)%60;
		sec += s;
		if(sec.length()==1)
			sec = "0" + sec;
		
		
		if(hour.equals(""))
			r = min + ":" + sec;
		else
			r = hour + ":" + min + ":" + sec;
		
		if(seconds < 0){
			r = "-" + r;
		}
		return r;
	}
	
	private int calcConfirmTimer(){
		// Seconds left to confirm a new order: the configured timeout minus whole seconds elapsed
		// since the order arrived. For example, a 30 s timeout with 12.4 s elapsed gives 30 - 12 =
		// 18; the result goes negative once the timeout has passed.
		return Orders.calcConfirmTimer();
	}
	
	private int calcAcceptTimer(){
		int t;
		if(!thisOrder.isPrior){
			// Non-prior order: minutes promised at confirmation minus seconds since acceptance.
			// For example, 10 minutes with 125 s elapsed gives 600 - 125 = 475 s, shown as 07:55.
			t = (int) (System.currentTimeMillis()-Orders.getLastAcceptOrderTime(thisOrder.id))/1000;
			t = Orders.getLastConfirmOrderMinutes(thisOrder.id)*60 - t;
		}else{
			// Prior order: seconds until the scheduled time, adjusted by the server clock delta.
			// For example, a preTimeMsec 90 500 ms ahead with a zero delta gives 90 s.
			t = (int) ((thisOrder.preTimeMsec - System.currentTimeMillis() - Core.getServerTimeDelta())/1000);
		}
		return t;
	}
	
  private boolean wasMinus = false;

	private int calcAtPlaceTimer(){
		int t;
		if(!thisOrder.isPrior){
			t = (int) (System.currentTimeMillis()-Orders.getLastAcceptOrderTime(thisOrder.id))/1000;
			t = Orders.getLastConfirmOrderMinutes(thisOrder.id)*60 - t;
		}else{
			t = (int) ((thisOrder.preTimeMsec - System.currentTimeMillis() - Core.getServerTimeDelta())/1000);
		}
    // After the countdown first goes negative, waiting starts in the taximeter exactly once per
    // activity instance, guarded by wasMinus. The waiting sum is shown only when it is non-zero
    // and neither blocked nor entered by hand.
    if (t < 0) {
      if (!wasMinus) {
    	wasMinus = true;
        Core.getTaximeterData().startWaiting();
      }
      if (Core.getTaximeterData().getSum() != 0 && !Core.getTaximeterData().getOrderData().blockAmount &&
          !Core.getTaximeterData().getOrderData().handSum) {
	      TextView tv = (TextView) findViewById(R.id.waitingSumText);
	      tv.setVisibility(View.VISIBLE);
	      tv.setText(Core.getString(R.string.s_waiting) + Core.getTaximeterData().getSumStr() + Core.getString(R.string.s_rub));
      }
    }
		return t;
	}

	@Override
	protected void onResume() {
		super.onResume();
		update();
	}

  @Override
  protected void onStart() {
    // Exits the process when the main context is missing, so this screen never runs without the
    // app core initialised.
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
}
