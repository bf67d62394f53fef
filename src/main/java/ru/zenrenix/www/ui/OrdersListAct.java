/*
 * Shows the orders list held by Core for the park id Core reports, and keeps it current. While the
 * screen is resumed, a CrudeTimer built with 5000 sends a parking-orders request for that id, and
 * the answer reaches the handler registered with Network, which redraws the list. show stores the
 * list and id in Core before opening the screen, and onNewIntent redraws when an open screen is
 * brought forward. Tapping a row opens OrderViewAct with a view code chosen by park id and the
 * row's position.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrudeTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums.OrderState;

public class OrdersListAct extends Activity 
{
	private Activity			context;

	private ArrayList<OrderListItem> list;
	private ListAdapter		listAdapter;

	private ListView		listView;
	/**
	 * Registers itself again with Network on each message, then redraws from Core's current list.
	 */
	private Handler			handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Network.getInstance().setParkingOrdersHandler(handler);
			update();
		}
	};
	private CrudeTimer timer;

	@Override
	protected void onCreate(Bundle icicle)
	{
		// setTheme comes before super.onCreate so the theme applies to the views created
		// afterwards.
		setTheme(Preferences.getTheme());
		super.onCreate(icicle);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
		if (Preferences.getNoScreenTimeout())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	    this.context = this;
		this.setContentView(R.layout.simple_list);

	    // Core keeps this instance until onPause sees the activity finishing.
	    Core.setOrdersListActivity(this);
		listView = (ListView)findViewById(R.id.list);

		timer = new CrudeTimer(5000)
		{
			public void onTick()
		    {
		    	Network.getInstance().sendParkingOrdersReq(Core.getOrdersListParkId());
		    }
		};
		
		// caption
		TextView caption = (TextView)findViewById(R.id.captionText);
	    // Each pseudo-park id gets its own caption; every real park id shares one.
	    switch (Core.getOrdersListParkId())
	    {
	    case -3:
	    	caption.setText(R.string.menu_my_prior);
			break;
	    case -2:
	    	caption.setText(R.string.s_free_prior);
			break;
	    case -1:
			caption.setText(getString(R.string.s_no_parks));
			break;
		default:
			caption.setText(getString(R.string.s_from_park));
			break;
	    }

	    list = Core.getOrdersList();
		listAdapter = new ListAdapter();
		
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListOnItemClickListener());
		
		// Draws what Core already holds before the first server answer.
		update();
		
		Network.getInstance().setParkingOrdersHandler(handler);
		// my prior orders come to Orders, which wakes the handler of their list
		if (Core.getOrdersListParkId() == -3)
			Orders.startRequestOrder(-3, new Handler() {
				public void handleMessage(Message msg) {
					update();
				}
			});
	}
	
	/**
	 * Opens the orders of a park (or of a pseudo-park: -1 outside parks, -2 free prior, -3 my
	 * prior) with what Orders holds of them until the server answers.
	 */
	public static void show(Activity activity, int parkId)
	{
		Core.setParkingOrders(Orders.getParkingOrderList(parkId).getList(), parkId);
		Intent i = new Intent(activity, OrdersListAct.class);
		// With REORDER_TO_FRONT an open instance is brought forward and gets onNewIntent instead
		// of onCreate, which is why onNewIntent calls update.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(i);
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
	    super.onNewIntent(intent);
	    update();
	}

	private void update()
	{
		// Reads the list from Core each time so a list Core has replaced since the last call is
		// picked up; the adapter reads this field.
		list = Core.getOrdersList();
		listAdapter.notifyDataSetChanged();

		TextView tv = (TextView)findViewById(R.id.noDataText);
		if (list.size() == 0)
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(R.string.no_orders));
		}
		else
		{
			tv.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Polling runs only between onResume and onPause.
		timer.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		timer.stop();
		// The Core and Network references are dropped only when the screen is closing, so a paused
		// but live screen still gets updates.
		if (this.isFinishing())
		{
			Core.setOrdersListActivity(null);
			Network.getInstance().setParkingOrdersHandler(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		switch (keyCode)
		{
			// The camera key raises Core.alarm and is consumed; other keys get the default
			// handling.
			case KeyEvent.KEYCODE_CAMERA:
				Core.alarm();
				break;

			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStart()
	{
		// Without Core's main context the process exits before the activity starts.
		if (Core.getMainContext() == null)
		{
			System.exit(0);
		}
		super.onStart();
		// Analytics session is opened here and closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private class ListOnItemClickListener implements AdapterView.OnItemClickListener
	{		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The view code is 4 for -3, 3 for -2 and 1 for every other id, including -1; index is
			// the tapped row's position in the list.
			switch (Core.getOrdersListParkId())
			{
			case -3: // prior
				{
			        Intent i = new Intent(context, OrderViewAct.class);
			        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        i.putExtra("view", 4);
			        i.putExtra("index", position);
					context.startActivity(i);
				}
				break;
			case -2: // free
				{
			        Intent i = new Intent(context, OrderViewAct.class);
			        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        i.putExtra("view", 3);
			        i.putExtra("index", position);
					context.startActivity(i);
				}
				break;
			default: // parking
				{
			        Intent i = new Intent(context, OrderViewAct.class);
			        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        i.putExtra("view", 1);
			        i.putExtra("index", position);
					context.startActivity(i);
				}
				break;
			}
		}
	}

	private class ListAdapter extends BaseAdapter
	{
		public int getCount() 
		{
			return list.size();
		}

		public String getItem(int position)
		{
			return null;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * Two row layouts exist, tagged 1 for orders with an empty preTime and 2 for the rest. A
		 * recycled row whose tag fits the other kind is dropped and a new one inflated: for
		 * example, a tag-2 row reused for an order whose preTime is "" becomes a fresh layout-1
		 * row.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView; 
			try
			{
				if (row == null)
				{
					LayoutInflater inflater = context.getLayoutInflater();
					
					if (list.get(position).preTime.equals(""))
					{
						row = inflater.inflate(R.layout.order_list_item_1, null);
						row.setTag(new Integer(1));
					}
					else 
					{
						row = inflater.inflate(R.layout.order_list_item_2, null);
						row.setTag(new Integer(2));
					}
				} 
				else 
				{
					if (list.get(position).preTime.equals(""))
					{// free orders
						if (((Integer)row.getTag()).intValue() == 2)
						{
							row = context.getLayoutInflater().inflate(R.layout.order_list_item_1, null);
							row.setTag(new Integer(1));
						} 
					}
					else
					{// pre-orders or filters for time
						if (((Integer)row.getTag()).intValue() == 1)
						{
							row = context.getLayoutInflater().inflate(R.layout.order_list_item_2, null);
							row.setTag(new Integer(2));
						}
					}
				}
				
				if (list.get(position).preTime.equals(""))
				{// free orders
					TextView nameText = (TextView)row.findViewById(R.id.text);
					nameText.setText(list.get(position).name);
					TextView distText = (TextView)row.findViewById(R.id.dist);
					// Distance is shown only when sorting by distance; a negative distFromCrew
					// means unknown and hides the field.
					if (Orders.sOrdersSortType == Orders.OrdersSortType.ByDistance)
					{
						float dist = list.get(position).distFromCrew;
						if (dist < 0)
						{ 
							distText.setVisibility(View.GONE);
						}
						else 
						{
							distText.setVisibility(View.VISIBLE);
							distText.setText("[" + String.format(Core.getString(R.string.s_km), dist) + "]");
						}
					}
					else // sort by time
					{ 
						distText.setVisibility(View.GONE);
					}
				}
				else
				{// pre-orders or filters for time
					// Layout 2 puts the name in text1 and preTime in text2.
					TextView nameText = (TextView)row.findViewById(R.id.text1);
					nameText.setText(list.get(position).name);
					TextView preTimeText = (TextView)row.findViewById(R.id.text2);
					preTimeText.setText(list.get(position).preTime);
					TextView distText = (TextView)row.findViewById(R.id.dist);
					if (Orders.sOrdersSortType == Orders.OrdersSortType.ByDistance)
					{
						float dist = list.get(position).distFromCrew;
						if (dist < 0)
						{ 
							distText.setVisibility(View.GONE);
						}
						else 
						{
							distText.setVisibility(View.VISIBLE);
							distText.setText("[" + String.format(Core.getString(R.string.s_km), dist) + "]");
						}
					}
					else // sort by time
					{
						distText.setVisibility(View.GONE);
					}
				}
				
				// обработка иконок
				ImageView imgview0 = (ImageView)row.findViewById(R.id.img0);
				// Both icon slots start hidden so a recycled row drops the icons of its previous
				// order.
				imgview0.setVisibility(View.GONE);
				Drawable img0 = null;
				ImageView imgview1 = (ImageView)row.findViewById(R.id.img1);
				imgview1.setVisibility(View.GONE);
				Drawable img1 = null;

				// значек БС (Яндекс или OEC)
				if (list.get(position).creatorTaxiMarketId > 0)
				{
					if (list.get(position).creatorTaxiMarketType == 2)
					{
						img0 = getResources().getDrawable(R.drawable.yandex);
					}
					else
					{
						img0 = getResources().getDrawable(R.drawable.oec);
					}
				}


				// определим есть ли машины (cars) сейчас на этой стоянке
				boolean isCars = true;

				// isCars stays true when no entry in Core's parking list matches the current id,
				// as with a pseudo-park id missing from that list.
				for (int i = 0; i < Core.getParkingList().size(); i++)
				{
					if (Core.getParkingList().get(i).id == Core.getOrdersListParkId())
					{
						if (Core.getParkingList().get(i).carsCount > 0)
						{
							isCars = true;
						}
						else
						{
							isCars = false;
						}
						break;
					}
				}

				// значек безнала
				if (list.get(position).cashless)
				{
					// Whether the cashless badge shows depends on ServerSettings for a new order
					// and on whether the park has cars.
					if (ServerSettings.isVisiblePaymentType(OrderState.NewOrder, isCars))
					{
						// Badges fill img0 first, then img1, in the order market, cashless, prior;
						// a third badge replaces the second in img1.
						if (img0 == null)
						{
							img0 = getResources().getDrawable(R.drawable.cashless);
						}
						else
						{
							img1 = getResources().getDrawable(R.drawable.cashless);
						}
					}
				}
				// значек prior
				if (list.get(position).isPrior)
				{
					if (img0 == null)
					{
						img0 = getResources().getDrawable(R.drawable.prior);
					}
					else
					{
						img1 = getResources().getDrawable(R.drawable.prior);
					}
				}

				// Only slots given a drawable are made visible.
				if (img0 != null)
				{
					imgview0.setImageDrawable(img0);
					imgview0.setVisibility(View.VISIBLE);
				}
				if (img1 != null)
				{
					imgview1.setImageDrawable(img1);
					imgview1.setVisibility(View.VISIBLE);
				}
			}
			catch (NullPointerException e)
			{
				// An NPE here means the shared list changed under the adapter; the list is fetched
				// again and the view refreshed. A fresh empty row is returned in place of this one.
				list = Core.getOrdersList();
				listAdapter.notifyDataSetChanged();
				e.printStackTrace();
				row = context.getLayoutInflater().inflate(R.layout.order_list_item_1, null);
				row.setTag(new Integer(1));
			}
			return row;
		}
	}
}
