/*
 * Shows the bill for the trip in Core.getTaximeterData(): the order header, crew code, total and
 * optional itemized rows. Buttons print the check over a shared Bluetooth socket, open a printer
 * search screen, start a cashless payment, and end the order as a success (tap) or a failure (long
 * press). When the launching Intent carries a Uri with payment query parameters, initValue records
 * the payment. If the card payments then cover the total, it ends the order before the buttons are
 * set up. The view is rebuilt by update in onCreate, onNewIntent and onResume.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import ru.zenrenix.www.AnimLongClickView;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.ImgButton;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SoundManager;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.BillRow;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.printer.Check;
import ru.zenrenix.www.reader.CardReaderData;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;

public class BillAct extends Activity {

	/**
	 * Static and shared across instances; printing writes only when it is non-null, otherwise the
	 * failure toast appears.
	 */
	public static BluetoothSocket sBTSocket;

	private Button mBtnPrint;
	private Button mBtnSearch;
	private Button mBtnCashLess;
	private Activity context;
	/**
	 * Text built from bill rows by addInCheck during each update while the printer is enabled.
	 */
	private String mDetailsCheck = "";
	private OutputStream out = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		context = this;
		setContentView(R.layout.order_term);

		initValue();

		mBtnPrint = (Button) findViewById(R.id.print_current_order);
		mBtnPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With the printer disabled the click does nothing; onResume also hides this
				// button.
				if (Preferences.usePrinter()) {
					Core.showToast(R.string.bill_print);
					Check check = Core.getTaximeterData().createCheck();
					// An empty bill text shows an error toast and writes nothing.
					if (check.getBill().trim() != null && check.getBill().trim().equals("")) {
						Core.showToast(R.string.error_not_bill_info);
					}else {
						if (sBTSocket != null) {		
							try {								
								out = sBTSocket.getOutputStream();
							} catch (IOException e) {
								Core.showToast(R.string.error_cre_stream);
								e.printStackTrace();
								Core.showToast(R.string.error_printing_failed);
								return;
							}

							try {
								// Success returns at once. Both exception branches fall through to
								// the generic failure toast below, so a failed write shows two
								// toasts.
								out.write(check.getDataForPrinter());
								Core.showToast(R.string.success);
								return;
							} catch (UnsupportedEncodingException e) {
								Core.showToast(R.string.error_encoding);
								e.printStackTrace();

							} catch (IOException e) {
								Core.showToast(R.string.error_write_stream);
								e.printStackTrace();
							}
						}
						Core.showToast(R.string.error_printing_failed);
					}
					
				}
			}
		});

		mBtnSearch = (Button) findViewById(R.id.search_printer);
		mBtnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Preferences.usePrinter()) {
					startActivity(new Intent(BillAct.this, DeviceListActivity.class));
				}
			}
		});
		
		mBtnCashLess = (Button) findViewById(R.id.cash_less);
		
		// The cashless button is shown when either cashless preference is enabled.
		if (!Preferences.getUseTwoCan() && !Preferences.getUseLifePay()){
			mBtnCashLess.setVisibility(View.GONE);			
		}else{
			mBtnCashLess.setVisibility(View.VISIBLE);
		}
		
		mBtnCashLess.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Запустить активити для чтения карты 2can
				if (Preferences.getUseTwoCan()) {		

					CardReaderData.openCardReaderAct(context);
				}
				// This check is independent of the one above, so with both options on, both flows
				// start. This branch also closes the bill screen.
				if(Preferences.getUseLifePay()){
					CardReaderData.openLifePay(context, "666666", Core.getTaximeterData().getSum());
					finish();
				}
				
			}
		});

		// A tap ends the order as a success; the failure path below needs a long press, animated
		// through topmostView.
		final View goodTermBtn = findViewById(R.id.goodTermBtn);
		goodTermBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				terminateOrder(true);
			}
		});

		final View badTermBtn = findViewById(R.id.badTermBtn);
		((ImgButton) badTermBtn).setAnimView((AnimLongClickView) findViewById(R.id.topmostView));
		badTermBtn.setOnLongClickListener(new View.OnLongClickListener () {
			public boolean onLongClick(View v) {
				terminateOrder(false);
				return true;
			}
		});

		update();
	}

	/**
	 * The taximeter builds the terminate message itself (sums, payments, bill, trip) and sends it
	 * as sendTerminateBorder or sendTerminateOrder, then switches off.
	 */
	private void terminateOrder(final boolean success) {
		// In Border state the order is sent with the second flag true. In any other state the
		// order is sent only if the state is not None and a current order exists. Otherwise
		// nothing is sent and the screen stays open.
		final TaximeterData taximeterData = Core.getTaximeterData();
		if (taximeterData.getOrderState() == Enums.OrderState.Border) {
			taximeterData.terminateOrder(success);
			taximeterData.sendOrder(success, true);
			finish();
		} else if (taximeterData.getOrderState() != Enums.OrderState.None && Orders.getCurrentOrder() != null) {
			taximeterData.terminateOrder(success);
			taximeterData.sendOrder(success, false);
			finish();
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		update();
	}


	private void update() {
		LinearLayout lay;

		TextView _date = (TextView)findViewById(R.id.dateText);
		_date.setText("");
		_date.setText(DateFormat.format("", System.currentTimeMillis()));

		OrderListItem order = Orders.getCurrentOrder();

		TextView _billNumberText = (TextView)findViewById(R.id.billNumberText);
		TextView _addressText = (TextView)findViewById(R.id.addressText);
		TextView _clientText = (TextView)findViewById(R.id.clientText);
		// Without a current order the header shows the plain bill title, and the address and
		// client lines are hidden.
		if(order != null) {	

			_billNumberText.setText("");
			_billNumberText.setText(getString(R.string.bill_sharp) + order.id);
			_addressText.setText("");
			_addressText.setText(getString(R.string.bill_adress)+order.sourceAddress);
			_clientText.setText("");
			_clientText.setText(getString(R.string.bill_client) + order.clientName);

		} else {

			_billNumberText.setText("");
			_billNumberText.setText(getString(R.string.bill_simple));
			_addressText.setVisibility(View.GONE);
			_clientText.setVisibility(View.GONE);

		}

		TextView _crewText = (TextView)findViewById(R.id.crewText);
		_crewText.setText("");
		_crewText.setText(getString(R.string.bill_crew) + Core.getTaximeterData().getDrvInfo().drvCrewCode);

		TextView _totalAmntText = (TextView)findViewById(R.id.totalAmntText);
		_totalAmntText.setText("");
		_totalAmntText.setText(Core.getTaximeterData().getSumStr());

		lay = (LinearLayout) findViewById(R.id.detailsLayout);
		// Old rows are cleared first so repeated update calls do not stack duplicates.
		lay.removeAllViews();
		View row;

		LayoutInflater li = getLayoutInflater();

		if(Core.getShowBill()){
			Bill bill = Core.getTaximeterData().getBill();

			for(int i=0; i < bill.size(); i++) {

				BillRow billRow = bill.get(i);

				// A row with an empty value uses the short layout, which has no value column.
				if("".equals(billRow.value)) {
					row = li.inflate(R.layout.bill_row_short, null);
				} else {
					row = li.inflate(R.layout.bill_row, null);
					TextView tv = (TextView) row.findViewById(R.id.valueText);
					tv.setText(billRow.value);
				}

				TextView tv = (TextView) row.findViewById(R.id.textText);
				tv.setText(billRow.text);

				tv = (TextView) row.findViewById(R.id.sumText);
				tv.setText(billRow.sum);

				lay.addView(row);

				// Each displayed row is also appended to the printable details.
				if (Preferences.usePrinter()) {
					addInCheck(billRow.text, billRow.value, billRow.sum);
				}
			}

		} else {
			// When Core.getShowBill is false, the details caption is hidden and the layout stays
			// empty.
			View v = findViewById(R.id.detailsText);
			v.setVisibility(View.GONE);
		}
	}

	private void initValue() {		
		// Runs only when the Intent has a data Uri. Each query parameter is read in its own try,
		// so a missing or malformed field is logged and the rest are still applied.
		Uri mUri = getIntent().getData();
		if (mUri != null){
			try {
				String result = URLDecoder.decode(mUri.getQuery(), "utf-8");
				if (result != null){
					try {
						PaymentInfo pi = new PaymentInfo();
						try {
							 // The amount is rounded with Math.round: 149.5 gives 150 and 149.4
							 // gives 149. A missing amount makes parseFloat throw; that is caught
							 // and the cashless sum is left unset.
							 float s = Float.parseFloat(mUri.getQueryParameter("amount"));
							 //округление
							 int cash = Math.round(s);
							 pi.setCashLessSum(cash);
						} catch (Exception e) {
							Logger.error("CashLessSum " + e.toString());
							e.printStackTrace();
						}
						
						try {
							// created must parse as an int, or the date is left unset.
							int created = Integer.parseInt(mUri.getQueryParameter("created"));
							pi.setDate(created);
						} catch (Exception e) {
							Logger.error("setDate " + e.toString());
							e.printStackTrace();
						}
						
						try {
							String cardInfo = mUri.getQueryParameter("pan");
							pi.setCardInfo(cardInfo);
						} catch (Exception e) {
							Logger.error("setLastFourDigits " + e.toString());
							e.printStackTrace();
						}
						
						try {
							String payment = mUri.getQueryParameter("number");
							pi.setPayment(payment);
						} catch (Exception e) {
							Logger.error("setPayment " + e.toString());
							e.printStackTrace();
						}
						
						// After the payment is stored, the total card sum is compared with the
						// meter total parsed from getSumStr. Example: a total of "300" and card
						// payments of 300 end the order as a success. A non-numeric total is
						// caught by the outer catch and logged.
						Core.getTaximeterData().addPaymentInfo(pi);
						//если безнал перекрыл сумму по счетчику, завершаем заказ
						if (Core.getTaximeterData().getBankCardSum() >= Float.parseFloat(Core.getTaximeterData().getSumStr())){							
							//завершаем заказ
							terminateOrder(true);
						}	
					} catch (Exception e) {
						Logger.error("initValue " + e.toString());
					}
				}
			} catch (UnsupportedEncodingException e) {
			}
		}
	}



	@Override
	public void onResume() {
		super.onResume();

		update();
		
		// Hides both printer buttons when printing is off; nothing here shows them again.
		if (!Preferences.usePrinter())
		{
			mBtnPrint.setVisibility(View.GONE);
			mBtnSearch.setVisibility(View.GONE);
		}
		
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA: {
				Core.alarm();
				result = true;
				break;
			}
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}
	
	/**
	 * Example: ("Distance", "12 km", "240") appends "Distance 12 km  240" plus the s_rub string.
	 * An empty value drops the value and its spacing. A newline follows only when text is
	 * non-empty.
	 */
	private void addInCheck(String text, String value, String sum){
		
		if ("".equals(value)) {
			mDetailsCheck += text +" " +sum + Core.getString(R.string.s_rub);			
		}else{
			mDetailsCheck += text+" "+value+"  "+sum + Core.getString(R.string.s_rub);
		}
		if (!"".equals(text)) mDetailsCheck += "\n";

	}
	
	@Override
	protected void onStart() {
		// With no main context in Core the process exits before the session starts.
		if (Core.getMainContext() == null) {
			System.exit(0);
		}

		super.onStart();
		// Sound playback is flagged on every time the screen starts.
		SoundManager.setIsPlay(true);
		FlurryAgent.onStartSession(this, "");
	}	

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Opens the bill of the trip the taximeter has just finished; false when it cannot be opened.
	 */
	public static boolean show(Context cont) {
		// Only ActivityNotFoundException turns into false; any other exception from startActivity
		// propagates.
		try {
			cont.startActivity(new Intent(cont, BillAct.class));
			return true;
		} catch (ActivityNotFoundException ex) {
			return false;
		}
	}

}
