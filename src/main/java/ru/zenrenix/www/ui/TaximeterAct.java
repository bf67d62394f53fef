/*
 * Android screen that shows the running taximeter for the current order and lets the driver start,
 * pause, stop and finish the trip. It shows the fare, trip time, distance, speed and six extra
 * text lines, plus buttons for stoppage, tariff scripts, navigator, order info, radio and driver
 * release. All state comes from the shared TaximeterData held by Core. On resume this screen
 * registers updateHandler and the static updateTarriffButton with that data, so the data can push
 * refreshes to it. Finishing runs through calcButton and terminate. These either close at once or
 * show a progress dialog while calcRouteTimer waits for a route calculation, then open BillAct and
 * close.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.interfaces.FinishActivityListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.ImgButton;

public class TaximeterAct extends CommonAct implements FinishActivityListener {

	/**
	 * Latest created instance, set in onCreate. The static handler, openListTariffButton and the
	 * timer use it to get strings and to launch other screens.
	 */
	private static Activity context;

	private ImgButton mBtnStartAndPause;
	private ImgButton mBtnStoppage, mBtnMore, mBtnRelease, mBtnMap, mBtnOrder, mBtnRadio;

	/**
	 * True while the taximeter is not started, so the start/pause button acts as "start"; false
	 * makes it act as "pause". Only updateButtons assigns it.
	 */
	private boolean _start;
	/**
	 * Guards terminate so that its own path opens BillAct at most once.
	 */
	private boolean isShowBillAct = false;
	private EverySecTimer releaseTimer = null;

	/**
	 * Handler given to TaximeterData in onResume. Message what 0 refreshes the displayed values;
	 * any other value refreshes button states and visibility.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				update();
			} else {
				updateButtons();
			}
		}
	};

	/**
	 * Обновление Кнопок в Такси
	 */
	private static Handler updateTarriffButton = new Handler() {
		// Reopens the tariff-button list only while ListAct with request code 1 is showing and the
		// data reports changed buttons, so an open list picks up new entries.
		public void handleMessage(Message msg) {
			if (ListAct.isShowed(1)) {
				if (Core.isTaximeterNotNull() && Core.getTaximeterData().getTariffButtonsChanged()) {
					openListTariffButton();
				}
			}
		}
	};

	/**
	 * Reset to 0 by terminate and compared against the finish timeout on each tick.
	 */
	private int calcRouteTimerCounter = 0; // Счетчик для таймера

	// Таймер, от него проверка на расчет в тасксктор
	private EverySecTimer calcRouteTimer = new EverySecTimer() {
		// With timeout 10, counters 0 through 10 show the seconds left (counter 3 shows 7). Once
		// the counter passes the timeout, or the route is calculated, the timer clears both route
		// flags and closes the dialog. It then finishes the taximeter, opens the bill and stops
		// itself. This branch does not consult isShowBillAct.
		public void onTick() {
			if (calcRouteTimerCounter <= Core.getTaximeterData().getCalcTMRouteFinishTimeout() && !Core.getTaximeterData().getIsLastRouteCalculated()) {
				pDialog.setMessage(context.getString(R.string.waiting_calc_order) + String.valueOf(Core.getTaximeterData().getCalcTMRouteFinishTimeout() - calcRouteTimerCounter));
			} else {
				Core.getTaximeterData().setIsLastRouteCalculated(false);
				Core.getTaximeterData().setIsLastRouteWaiting(false);
				pDialog.cancel();
				Core.getTaximeterData().finishTaximeterWorking();
				billActShow();
				stop();
			}
			calcRouteTimerCounter++;
		};
	};

	private ProgressDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.taximeter2);

		// Closes before wiring any view when there is no taximeter or its state is not inited,
		// started or stopped.
		if (checkTaximeterStateAndClose()) return;

		mBtnMap = (ImgButton) findViewById(R.id.btn_map);
		mBtnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Preferences.isUseNavigator()) startNavigator();
			}
		});
		mBtnOrder = (ImgButton) findViewById(R.id.btn_order);
		mBtnOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Orders.showCurrentOrderInfo();
			}
		});

		// Зелло
		mBtnRadio = (ImgButton) findViewById(R.id.btn_zello);
		// The radio button is wired only when the preference is on; otherwise it is removed from
		// the layout.
		if (Preferences.useZello()) {
			mBtnRadio.setVisibility(View.VISIBLE);
			mBtnRadio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ZelloAct.show(TaximeterAct.this);
				};
			});
		} else
			mBtnRadio.setVisibility(View.GONE);

		mBtnStartAndPause = (ImgButton) findViewById(R.id.startAndPauseBtn);
		mBtnStartAndPause.setOnClickListener(new View.OnClickListener() {

			// Pausing is allowed when the pausing flag is set or the order is a market order,
			// meaning creator market id and market tariff id are both positive. When starting,
			// this rule sets the button's own visibility before the start. When pausing, a
			// disallowed pause hides the button instead of stopping.
			public void onClick(View v) {
                if (_start) {
					if (Core.getTaximeterData().getVisibilityPausingBtn() || (Core.getTaximeterData().getOrderData().creatorTaxiMarketId > 0 && Core.getTaximeterData().getOrderData().marketTariffId > 0)) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
					Core.getTaximeterData().start();
                    update();
                    updateButtons();
                } else {
					if (Core.getTaximeterData().getVisibilityPausingBtn() || (Core.getTaximeterData().getOrderData().creatorTaxiMarketId > 0 && Core.getTaximeterData().getOrderData().marketTariffId > 0)) {
						Core.getTaximeterData().stop();
						update();
						updateButtons();
					} else {
						v.setVisibility(View.GONE);
					}
                }
			}
		});

		// The start button blinks until the taximeter is started.
		if (Core.getTaximeterData().getState() != TaximeterState.Started){
			setBlinkedInImgButton(mBtnStartAndPause);
		}

		mBtnStoppage = (ImgButton) findViewById(R.id.stoppingBtn);
		mBtnStoppage.setAnimView(findViewById(R.id.topmostView));
		mBtnStoppage.setOnLongClickListener(new View.OnLongClickListener() {

			// Toggles stoppage mode only when a taximeter exists and the stoppage button is
			// allowed. It saves the state right after each toggle, so the mode survives the
			// process being killed.
			@Override
			public boolean onLongClick(View v) {
				if (Core.isTaximeterNotNull() && Core.getTaximeterData().getVisibilityStopingBtn()) {
					if (Core.getTaximeterData().getStoppingMode()) {
						Core.getTaximeterData().endStoppingMode();
						updateButtons();
						Core.getTaximeterData().save();
					} else {
						Core.getTaximeterData().startStoppingMode();
						updateButtons();
						Core.getTaximeterData().save();
					}
				}

				return true;
			}
		});

		ImgButton mBtnCalc = (ImgButton) findViewById(R.id.calcBtn);
		mBtnCalc.setAnimView(findViewById(R.id.topmostView));
		mBtnCalc.setOnLongClickListener(new View.OnLongClickListener() {

			// Finishing the trip needs a long press; calcButton always returns true, so the press
			// is consumed.
			@Override
			public boolean onLongClick(View v) {
				return calcButton();
			}
		});

		configureAlarmButton();

		mBtnMore = (ImgButton) findViewById(R.id.btn_more);
		mBtnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openListTariffButton();
			}
		});

		mBtnRelease = (ImgButton) findViewById(R.id.btn_release);
		mBtnRelease.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Core.showDriverReleaseAct(context);
			}
		});
		mBtnRelease.setAnimView(findViewById(R.id.topmostView));
		mBtnRelease.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return Core.calcTimeForDriverRelease(TaximeterAct.this);
			}
		});

		// Refreshes the release countdown once a second. It is started in onResume and stopped in
		// onPause.
		releaseTimer = new EverySecTimer(1000) {
			public void onTick() {
				TaximeterAct.this.setTimeInBtnRelease();
			};
		};

	}

	/**
	 * Refreshes the screen one last time before handing over to the bill screen and closing this
	 * one.
	 */
	private void billActShow(){
		update();
		updateButtons();
		BillAct.show(context);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the latest launch intent so that later getIntent calls see it.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (checkTaximeterStateAndClose()) return;
		update();
		setTimeInBtnRelease();
		updateButtons();

		// Registers the push handlers with the data; onPause clears only the value handler.
		if(Core.isTaximeterNotNull()){
			Core.getTaximeterData().setUpdateTaximeterHandler(updateHandler);
			Core.getTaximeterData().setUpdateTarriffButton(updateTarriffButton);
		}

		if(releaseTimer != null)
			releaseTimer.start();

		// Lets Core finish this screen while it is visible; this is cleared again in onPause.
		Core.setFinishTaximeterListener(this);
	}

	@Override
	protected void onPause() {
		Core.setFinishTaximeterListener(null);
		if(Core.isTaximeterNotNull())
			Core.getTaximeterData().setUpdateTaximeterHandler(null);
		if(releaseTimer != null)
			releaseTimer.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Persists the taximeter state each time the screen stops being visible.
		if(Core.isTaximeterNotNull())
			Core.getTaximeterData().save();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the tariff-button list opened by openListTariffButton. The codeReturn
		// extra is parsed with -1 as the fallback, and negative codes are ignored. Any exception
		// is logged, including one from a null result intent.
		switch (requestCode) {
			case 1:
				try {
					int codeReturn = Utils.str2Int(data.getStringExtra("codeReturn"), -1);
					if(Core.isTaximeterNotNull() && codeReturn >= 0)
						Core.getTaximeterData().onClickTariffButton(codeReturn);

				} catch (Exception e) {
					Logger.error(e);
				}
			break;

			default:
			break;
		}
	}

	/**
	 * A trip with combined orders asks for confirmation before terminating; without them it
	 * terminates directly.
	 */
	public boolean calcButton(){
		final TaximeterData taximeterData = Core.getTaximeterData();
		if (taximeterData != null) {
			if (taximeterData.getOrderData().combinedOrders.isEmpty())
				terminate(taximeterData);
			else
				showCombinedOrderWarnDialog(taximeterData);
		}
		return true;
	}

	public void showCombinedOrderWarnDialog(final TaximeterData taximeterData) {
		new DialogMsg(this).showMessageWithOkAndCancel(R.string.warning, getString(R.string.warning_close_combined_order), R.string.btn_ok,
		new DialogMsg.IDialogQuestionListener() {
			@Override
			public void onResult(boolean result) {
				if (result)
					terminate(taximeterData);
			}
		});
	}

	/**
	 * With route calculation on, it terminates, resets the counter and route flags, and shows a
	 * non-cancelable dialog. The timer starts only if it is idle and calcRouteInTM(false)
	 * succeeds. Once the timer is running, finishing is left to its ticks. In every other case,
	 * including a failed request or route calculation being off, the dialog is closed, the
	 * taximeter finished and the bill shown once.
	 */
	public void terminate(TaximeterData taximeterData){
		if (taximeterData.getUseCalcTMRoute()) {
			taximeterData.terminate();
			calcRouteTimerCounter = 0;

			taximeterData.setIsLastRouteWaiting(false);
			taximeterData.setIsLastRouteCalculated(false);

			pDialog = new ProgressDialog(context);
			pDialog.setMessage(context.getString(R.string.waiting_calc_order));
			pDialog.setCancelable(false);
			pDialog.show();

			if (calcRouteTimer != null && !calcRouteTimer.isLaunched()) {
				if (taximeterData.calcRouteInTM(false)) {
					taximeterData.setIsLastRouteWaiting(true);
					calcRouteTimer.startNow();
				}
			}

		} else {
			taximeterData.terminate();
		}

		if (calcRouteTimer == null || !calcRouteTimer.isLaunched()) {
			if (pDialog != null) pDialog.cancel();
			taximeterData.finishTaximeterWorking();

			if(!isShowBillAct){
				isShowBillAct = true;
				billActShow();
			}
		}

	}

	/**
	 * Calls finish and returns true when the screen should not be shown; callers must return
	 * immediately on true.
	 */
	private boolean checkTaximeterStateAndClose() {
		final TaximeterData taximeterData = Core.isTaximeterNotNull() ? Core.getTaximeterData() : null;
		if (taximeterData != null
				&& (taximeterData.getState().isInited()
				|| taximeterData.getState().isStarted()
				|| taximeterData.getState().isStoped()))
			return false;
		finish();
		return true;
	}

	/**
	 * The map button needs the navigator preference plus either a route on the current order or
	 * taximeter coordinates. When not in start mode, start/pause follows the same pausing rule as
	 * its click handler.
	 */
	protected void setViewVisible() {
		mBtnStoppage.setVisibility(Core.getTaximeterData().getVisibilityStopingBtn() ? View.VISIBLE : View.GONE);
		mBtnMap.setVisibility((Preferences.isUseNavigator() && (Orders.getCurrentOrder() != null && Orders.getCurrentOrder().route != null || (Core.getTaximeterData() != null && Core.getTaximeterData().getCoords() != null))) ? View.VISIBLE : View.GONE);
		mBtnOrder.setVisibility(Orders.getCurrentOrder() != null ? View.VISIBLE : View.GONE);

		if (_start) {
			mBtnStartAndPause.setVisibility(View.VISIBLE);
		} else {
			mBtnStartAndPause.setVisibility((Core.getTaximeterData() != null && (Core.getTaximeterData().getVisibilityPausingBtn() || (Core.getTaximeterData().getOrderData().creatorTaxiMarketId > 0 && Core.getTaximeterData().getOrderData().marketTariffId > 0))) ? View.VISIBLE : View.GONE);
		}

		if (ServerSettings.isUseDriverRelease())
			mBtnRelease.setVisibility(View.VISIBLE);
		else
			mBtnRelease.setVisibility(View.GONE);
	}

	/**
	 * Does nothing without a taximeter. The container moreButton is shown if any of four buttons
	 * is visible; map, radio and order keep the visibility last set elsewhere.
	 */
	private void update() {
		if (!Core.isTaximeterNotNull()) return;
		TaximeterData taximeterData = Core.getTaximeterData();
		setTextInTextView (R.id.tx_status, 		taximeterData.getCaption());
		setTextInTextView (R.id.tx_price,		taximeterData.getSumStr());
		setTextInTextView (R.id.tx_way_time_value, taximeterData.getTripTimeSecInStr());
		setTextInTextView (R.id.tx_way_value, 		Core.getStringDist(taximeterData.getTripDistance()));
		setTextInTextView (R.id.tx_speed_value, 	Core.getStringSpeed(taximeterData.getSpeed()));

		TextView text;
		text = (TextView) findViewById(R.id.tx_more_string_0);
		text.setText(taximeterData.getMoreString(0));
		text = (TextView) findViewById(R.id.tx_more_string_1);
		text.setText(taximeterData.getMoreString(1));
		text = (TextView) findViewById(R.id.tx_more_string_2);
		text.setText(taximeterData.getMoreString(2));
		text = (TextView) findViewById(R.id.tx_more_string_3);
		text.setText(taximeterData.getMoreString(3));
		text = (TextView) findViewById(R.id.tx_more_string_4);
		text.setText(taximeterData.getMoreString(4));
		text = (TextView) findViewById(R.id.tx_more_string_5);
		text.setText(taximeterData.getMoreString(5));
		mBtnMore.setVisibility(taximeterData.isVisibleTariffButton() ? View.VISIBLE : View.GONE);

		if(mBtnMore.getVisibility() == View.VISIBLE || mBtnMap.getVisibility() == View.VISIBLE || mBtnRadio.getVisibility() == View.VISIBLE || mBtnOrder.getVisibility() == View.VISIBLE)
			findViewById(R.id.moreButton).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.moreButton).setVisibility(View.GONE);

		Drawable mDrawable = null;

		// The release button background is yellow when orders are queued. It is green when a
		// release countdown is running and distribution params are both allowed and used.
		// Otherwise it is plain.
		if(!Orders.getQueueOrderList().isEmpty())
			mDrawable = getResources().getDrawable(Preferences.isDayTheme() ? R.drawable.popup_left_yelow_day : R.drawable.popup_left_yelow);
		else if(Core.getDriverRelease().getSecondsLeft() > 0 && DistribOrdersParamsStorage.isCanSetDistrib() && DistribOrdersParamsStorage.isUseDistribOrdersParams()){
			mDrawable = getResources().getDrawable(Preferences.isDayTheme() ? R.drawable.popup_left_green_day : R.drawable.popup_left_green);
		} else
			mDrawable = getResources().getDrawable(R.drawable.popup_left);

		if(mDrawable != null)
			mBtnRelease.setBackgroundDrawable(mDrawable);
	}

	/**
	 * Clears the changed flag before reading the list, so updateTarriffButton will not reopen for
	 * the same change. It shows ListAct with code 1 only for a non-empty list; the choice returns
	 * in onActivityResult.
	 */
	private static void openListTariffButton(){
		if(Core.isTaximeterNotNull()){
			Core.getTaximeterData().setTariffButtonsChanged(false);
			ArrayList<TMDriverClasses.ListItem> listScriptBtnsList = Core.getTaximeterData().getScriptBtnsList();
			if(listScriptBtnsList.size() > 0)
				ListAct.show(Core.getString(R.string.taximetr_select_button),R.drawable.ic_more, context, listScriptBtnsList, 1);
		}
	}

	private void updateButtons() {
		if (!Core.isTaximeterNotNull()) return;

		final TaximeterState state = Core.getTaximeterData().getState();
		_start = !state.isStarted();

		mBtnStartAndPause.setText(state.isStarted() ? R.string.btn_pause : R.string.btn_start);

		// mutate gives this button its own drawable state, so changes do not spread to other users
		// of the same resource.
		Drawable drawable = getResources().getDrawable(state.isStarted() ? R.drawable.ic_taxm_stop : R.drawable.ic_taxm_start).mutate();
		mBtnStartAndPause.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		mBtnStoppage.setEnabled(state.isStarted());

		swapPriceColor();

		setViewVisible();
	}

	/**
	 * Метод для окраски каунтера стоимости, в зависимости от режима работы
	 */
	private void swapPriceColor() {
		// The price turns yellow in stoppage mode unless the meter is stopped, red when stopped
		// and green otherwise. Yellow and red have day and night variants.
		int color = 0;
		if(Core.getTaximeterData().getStoppingMode() && !Core.getTaximeterData().getState().isStoped())
			color = Preferences.isDayTheme() ? R.color.c_yellow_price_day : R.color.c_yellow_price_night;
		else
			color = Core.getTaximeterData().getState().isStoped() ? (Preferences.isDayTheme() ? R.color.c_red_price_day : R.color.c_red_price_night) : R.color.c_green_price;
		TextView price = (TextView)findViewById(R.id.tx_price);
		price.setTextColor(getResources().getColor(color));
	}

	private void startNavigator(){
		// Whether the destination point is passed depends on server settings for the current order
		// state.
		final boolean isUseDestPoint = ServerSettings.isVisibleDestAdr(Core.getTaximeterData().getOrderState(), false);
		NavigatorManager.startNavigator(this, Core.getOrderRoute(), isUseDestPoint, Enums.OrderState.Inside);
	}

	/**
	 * Метод устанавливает текст в кнопку "Освобождение", в формате отображения оставшегося времени(:)
	 */
	private void setTimeInBtnRelease(){
		if(mBtnRelease == null || Core.getDriverRelease() == null) return;
		String title = ""; // Строка с содержимым текста Кнопки
		int seconds = (int)Core.getDriverRelease().getSecondsLeft(); // Количество оставшихся секунд

		// A positive remainder, for example 90, shows the time label followed by
		// Utils.sec2String(90). Zero or less restores the plain release label.
		if(seconds > 0){
			title = getString(R.string.taximetr_time) + Utils.sec2String(seconds);
		}else{
			title = getString(R.string.btn_release);
		}

		mBtnRelease.setText(title);
	}

	/**
	 * Returns false instead of throwing when the activity cannot be resolved.
	 */
	public static boolean show(Context cont) {
		try {
			final Intent intent = new Intent(cont, TaximeterAct.class);
			cont.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException ex) {
			return false;
		}
	}

}
