package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.Enums;

/**
 * A combined order (one trip, several clients): hosts CombinedOrdersFragment with its list and
 * route tabs. The order is found as the fragment finds it: by kind and index, or by park and
 * index when the park id is not 0.
 */
public class CombinedOrdersAct extends CommonAct {

	/**
	 * Opens the combined order of kind ovae at index; parkId 0 finds it by kind and index. An open
	 * screen is brought to the front and shows the order given here.
	 */
	public static void show(Context context, int index, Enums.OrderViewActEnum ovae, int parkId) {
		if (context == null)
			return;
		Intent intent = new Intent(context, CombinedOrdersAct.class);
		// An open instance is brought forward instead of starting a second one, and its
		// onNewIntent gets the new extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// A context that is not an Activity, such as a service or the application, needs NEW_TASK
		// to start an activity.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("index", index);
		// The kind travels as its ordinal and setData maps it back through values(), so both rely
		// on the enum order.
		intent.putExtra("ovae", ovae.ordinal());
		intent.putExtra("parkId", parkId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the activity is already finishing after super.onCreate, no layout is set and the
		// fragment is not touched.
		if (isFinishing())
			return;
		setContentView(R.layout.combined_orders_act);
		setData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setData reads getIntent, so the new intent must replace the old one first.
		setIntent(intent);
		CombinedOrdersFragment fragment = setData();
		// on top already, the fragment is not resumed again: it shows the new order now
		if (fragment.isResumed())
			fragment.update();
	}

	// The fragment reads the order on every resume, so the data is set before it resumes.
	private CombinedOrdersFragment setData() {
		CombinedOrdersFragment fragment = (CombinedOrdersFragment) getFragmentManager().findFragmentById(R.id.combined_orders_fragment);
		Intent intent = getIntent();
		fragment.setData(intent.getIntExtra("index", 0),
				Enums.OrderViewActEnum.values()[intent.getIntExtra("ovae", 0)],
				intent.getIntExtra("parkId", 0));
		return fragment;
	}
}
