/*
 * Builds the rows of the order list: each row shows an order's text, an optional distance, a
 * quick-take button and up to three icons. Each call to getView binds one OrderListItem from the
 * shared list to a row view, reusing a recycled view when given. Much of what a row shows depends
 * on global state read through Core, Orders, Preferences and CrewStates: the sort type, the
 * selected parking list, the current order state and the crew state. A NullPointerException while
 * binding swaps in the current list from Core and asks the list to redraw.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.SimpleButton;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.utils.Logger;

/**
* Адаптер списка заказов.
*/
public class ListAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Owned by the caller; getView may replace it with Core.getOrdersList() after a
	 * NullPointerException.
	 */
	private ArrayList<OrderListItem> list;

	public ListAdapter(Activity a, ArrayList<OrderListItem> orderlist) {
		activity = a;
		list = orderlist;
	}

	public int getCount() {
		return list.size();
	}

	public String getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    // Final copy of the position, so the click listeners below still point at this row's order
	    // when they fire.
	    final int pos = position;
		View row=convertView;
		
		try {
			if (row == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				row = inflater.inflate(R.layout.order_list_item, null);
	        	// The tag is set only when a new view is inflated: 1 when preTime is empty, 2
	        	// otherwise. A recycled row keeps the tag it was first given.
	        	row.setTag((list.get(position).preTime.equals("") ? new Integer(1) : new Integer(2)));
			}
				
			TextView text = (TextView) row.findViewById(R.id.text);
	    	text.setMaxLines(Preferences.isSmallTheme() ? 3 : 2);
			String infoText = Orders.getOrderInfoText(list.get(position));
			text.setText(infoText);
			
			TextView dist = (TextView) row.findViewById(R.id.dist);
			float distance = list.get(position).distFromCrew;
			// The distance shows only in distance sort and only for a non-negative value, so a
			// negative distFromCrew hides it.
			if (Orders.sOrdersSortType == Orders.OrdersSortType.ByDistance && distance >= 0) {
				dist.setVisibility(View.VISIBLE);
				dist.setText("["+String.format(Core.getString(R.string.s_km), distance)+"]");
			} else {
				dist.setVisibility(View.GONE);
			}
			
			final SimpleButton button = (SimpleButton) row.findViewById(R.id.btn_quick_selection);
	        // The button appears only when quick taking is on, no order is in progress, and the
	        // park id is at least -1. The lists with ids -2 and -3 therefore never show it.
	        if (Core.getUseFastGetOrderButton() && Core.getOrdersListParkId() >= -1 && Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.None) {
	        	button.setVisibility(View.VISIBLE);
	        	if (list.get(position).isPrior) {
	        		button.setText(R.string.by_time);
	        	} else {
	        		if (Core.getFastGetOrderButtonMinute() == 0) {
	        			button.setText(R.string.s_im_here);
	        		} else {
	        			String minuteWord;
	        			// For example, a stored value of -6 is shown as "250 min".
	        			if (Core.getFastGetOrderButtonMinute() > 0) {
	        				minuteWord = Core.getFastGetOrderButtonMinute() + " " + Core.getString(R.string.min);
	        			} else {
	        				// Отрицательное значение показываем как беззнаковое (+256)
	            		    minuteWord = (Core.getFastGetOrderButtonMinute() + 256) + " " + Core.getString(R.string.min);
	        			}
	        			button.setText(minuteWord);
	        		}
	        	}
	        	button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Disabled at once so a second tap cannot request the same order again.
						// Prior orders are requested with -1, and all others with the configured
						// minutes, which may be negative.
						button.setEnabled(false);
						if (list.get(pos).isPrior) {
							Core.getOrder(list.get(pos), -1);
						} else {
							Core.getOrder(list.get(pos), Core.getFastGetOrderButtonMinute());
						}
					}
				});
	        	// A visible button can only be pressed while the crew system state is waiting.
	        	button.setEnabled(CrewStates.getCurrentCrewSystemState() == CrewState.CREW_SYSTEM_STATE_WAITING);
	        } else {
	        	button.setVisibility(View.GONE);
	        }
	        
	        row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent(Core.getMainContext(), OrderViewAct.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("index", pos);
					// The "view" extra tells OrderViewAct which list the index belongs to: 3 for
					// park -2, 4 for park -3, and 1 for any other list.
					switch (Core.getOrdersListParkId())	{
						case (-2) : {
							intent.putExtra("view", 3);
						} break;
						case (-3) : {
							intent.putExtra("view", 4);
						}  break;
						default : {
							intent.putExtra("view", 1);
						}  break;
					}
					Core.getMainContext().startActivity(intent);
				}
			});
			
	        ImageView img0 = (ImageView) row.findViewById(R.id.img0);
	        ImageView img1 = (ImageView) row.findViewById(R.id.img1);
	        ImageView img2 = (ImageView) row.findViewById(R.id.img2);
	        // All three icons are hidden first, because a recycled row may still show icons from
	        // an earlier order.
	        img0.setVisibility(View.GONE);
	        img1.setVisibility(View.GONE);
	        img2.setVisibility(View.GONE);
			Drawable img0d = null;
			Drawable img1d = null;
			Drawable img2d = null;
			
			// Icons fill the slots from left to right: market icon, then cashless, then prior. For
			// example, a cashless prior order with no market id gets cashless in img0 and prior in
			// img1.
			if (list.get(position).creatorTaxiMarketId > 0) {
				if (list.get(position).creatorTaxiMarketType == 2) {
					img0d = activity.getResources().getDrawable(R.drawable.yandex);
				} else {
					img0d = activity.getResources().getDrawable(R.drawable.oec);
				}
			}
			
			// isCars stays true unless the parking whose id matches the selected list is found
			// with carsCount of 0 or less.
			boolean isCars = true;
			for(int i=0; i< Core.getParkingList().size(); i++){
				if (Core.getParkingList().get(i).id == Core.getOrdersListParkId()){
	                if (Core.getParkingList().get(i).carsCount > 0) {
	                	isCars = true;
	                }else{
	                	isCars = false;
	                }
					break;
				}
			}
			
			if(list.get(position).cashless &&
                   ServerSettings.isVisiblePaymentType(Enums.OrderState.NewOrder, isCars)){
				if (img0d == null) {
					img0d = activity.getResources().getDrawable(R.drawable.cashless);
				} else {
					img1d = activity.getResources().getDrawable(R.drawable.cashless);
				}
			}
			if (list.get(position).isPrior) {
				if (img0d == null) {
					img0d = activity.getResources().getDrawable(R.drawable.prior);
				} else if (img1d == null) {
					img1d = activity.getResources().getDrawable(R.drawable.prior);
				} else {
					img2d = activity.getResources().getDrawable(R.drawable.prior);
				}
			}
			if (img0d != null) {
				img0.setImageDrawable(img0d);
				img0.setVisibility(View.VISIBLE);
			}
			if (img1d != null) {
				img1.setImageDrawable(img1d);
				img1.setVisibility(View.VISIBLE);
			}
			if (img2d != null) {
				img2.setImageDrawable(img2d);
				img2.setVisibility(View.VISIBLE);
			}

		} catch (NullPointerException np) {
			// Recovery path: rebind to Core's current orders list and redraw. The row returned may
			// be only partly filled in.
			list = Core.getOrdersList();
			notifyDataSetChanged();
            Logger.error(np);
		}
		return row;
	}

}
