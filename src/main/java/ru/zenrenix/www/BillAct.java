package ru.zenrenix.www;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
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

import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.reader.CardReaderData;
import ru.zenrenix.www.reader.PaymentInfo;
import ru.zenrenix.www.utils.Logger;

public class BillAct extends Activity {

	public static BluetoothSocket sBTSocket;

	private Button mBtnPrint;
	private Button mBtnSearch;
	private Button mBtnCashLess;
	private Activity context;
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
				if (Preferences.usePrinter()) {
					Core.showToast(R.string.bill_print);
					TaximeterData.preparePrintCheck();
					if (TaximeterData.getPrintCheckData().trim() != null && TaximeterData.getPrintCheckData().trim().equals("")) {
						Core.showToast(R.string.error_not_bill_info);
					}else {
						if (sBTSocket != null) {		
							try {								
								out = sBTSocket.getOutputStream();
							} catch (IOException e) {
								Core.showToast(R.string.error_cre_stream);
								e.printStackTrace();
							}

							try {
								out.write(TaximeterData.getPrintCheckData().getBytes("windows-1251"));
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
				if(Preferences.getUseLifePay()){
					CardReaderData.openLifePay(context, "666666", TaximeterData.getSum());
					finish();
				}
				
			}
		});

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

		if (savedInstanceState != null && LoadingDialog.getInstance(2).isShowing()) {
			LoadingDialog.getInstance(2).replaceContext(context);
		}

		update();
	}

	private void terminateOrder(final boolean success) {
		if (Orders.getCurrentOrderState() == Core.OrderState.Border) {
			Orders.setCurrentOrderState(Core.OrderState.None);
			OrderBox ob = new OrderBox();

			ob.setOrderAmount(TaximeterData.getSum());
			ob.setOrderSuccess(success);
			ob.setOrderBillExtra(TaximeterData.billToBillExtra());
			ob.setBorderAspect(true);
			ob.setBorderTariff(TaximeterData.getBorderOrderTariff());
			ob.setOrderTripDistance(TaximeterData.getTripDistance());
			ob.setOrderTripTime(TaximeterData.getTripTimeSec());
			ob.setStartTime(TaximeterData.getOrderData().getStartTime());
			ob.setFinishTime(System.currentTimeMillis() + Core.getServerTimeDelta());
			ob.setCashlessPayment(TaximeterData.getPaymentInfo());

			Network.getInstance().sendTerminateBorder(ob);

			TaximeterData.off();
			finish();
		} else if (Orders.getCurrentOrderState() != Core.OrderState.None && Orders.getCurrentOrder() != null) {
			Orders.setCurrentOrderState(Core.OrderState.None);

			final int orderId = Orders.getCurrentOrder().id;
			float amount = TaximeterData.getSum();
			if ((Core.getInstance().amountModify == AmountModify.IfZero && Orders.getCurrentOrder().amount != 0.0f) || Core.getInstance().amountModify == AmountModify.Never){
				amount = -1.0f;
			}

			OrderBox ob = new OrderBox();

			ob.setOrderId(orderId);
			ob.setOrderAmount(amount);
			ob.setOrderSuccess(success);
			ob.setOrderBillExtra(TaximeterData.billToBillExtra());
			ob.setBorderAspect(false);
			ob.setOrderTripDistance(TaximeterData.getTripDistance());
			ob.setOrderTripTime(TaximeterData.getTripTimeSec());
			ob.setStartTime(TaximeterData.getOrderData().getStartTime());
			ob.setFinishTime(System.currentTimeMillis() - Core.getServerTimeDelta());
			ob.setCashlessPayment(TaximeterData.getPaymentInfo());

			Network.getInstance().sendTerminateOrder(ob);

			TaximeterData.off();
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
		if(order != null) {	

			_billNumberText.setText("");
			_billNumberText.setText(getString(R.string.bill_sharp) + order.id);
			_addressText.setText("");
			_addressText.setText(getString(R.string.bill_adress)+order.sourceAddress);
			_clientText.setText("");
			_clientText.setText(getString(R.string.bill_client) + order.client);

		} else {

			_billNumberText.setText("");
			_billNumberText.setText(getString(R.string.bill_simple));
			_addressText.setVisibility(View.GONE);
			_clientText.setVisibility(View.GONE);

		}

		TextView _crewText = (TextView)findViewById(R.id.crewText);
		_crewText.setText("");
		_crewText.setText(getString(R.string.bill_crew) + Core.getDrvInfo().drvCrewCode);

		TextView _totalAmntText = (TextView)findViewById(R.id.totalAmntText);
		_totalAmntText.setText("");
		_totalAmntText.setText(TaximeterData.getSumStr());

		lay = (LinearLayout) findViewById(R.id.detailsLayout);
		lay.removeAllViews();
		View row;

		LayoutInflater li = getLayoutInflater();

		if(TaximeterData.getShowBill()){

			for(int i=0; i < TaximeterData.getBill().size(); i++) {

				TaximeterData.BillRow billRow = (TaximeterData.BillRow)TaximeterData.getBill().get(i);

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

				if (Preferences.usePrinter()) {
					addInCheck(billRow.text, billRow.value, billRow.sum);
				}
			}

		} else {
			View v = findViewById(R.id.detailsText);
			v.setVisibility(View.GONE);
		}
	}

	private void initValue() {		
		Uri mUri = getIntent().getData();
		if (mUri != null){
			try {
				String result = URLDecoder.decode(mUri.getQuery(), "utf-8");
				if (result != null){
					try {
						PaymentInfo pi = new PaymentInfo();
						try {
							 float s = Float.parseFloat(mUri.getQueryParameter("amount"));
							 //округление
							 int cash = Math.round(s);
							 pi.setCashLessSum(cash);
						} catch (Exception e) {
							Logger.error("CashLessSum " + e.toString());
							e.printStackTrace();
						}
						
						try {
							int created = Integer.parseInt(mUri.getQueryParameter("created"));
							pi.setDate(created);
						} catch (Exception e) {
							Logger.error("setDate " + e.toString());
							e.printStackTrace();
						}
						
						try {
							String cardInfo = mUri.getQueryParameter("");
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
						
						TaximeterData.setCashlessSum(pi.getCashlessSum());
						TaximeterData.addPaymentInfo(pi);
						//если безнал перекрыл сумму по счетчику, завершаем заказ
						if (TaximeterData.getCashlessSum() >= Float.parseFloat(TaximeterData.getSumStr())){							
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
		if (Core.getMainContext() == null) {
			System.exit(0);
		}

		super.onStart();
		SoundManager.setIsPlay(true);
		FlurryAgent.onStartSession(this, "");
	}	

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
