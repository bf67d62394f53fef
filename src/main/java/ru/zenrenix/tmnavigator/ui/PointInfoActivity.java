/*
 * Shows the route points passed in the launching intent as a vertical list of tappable rows and
 * sends the tapped row's index back to the caller. onCreate reads the string list and marks the
 * first entry as the start, the last as the finish and everything between as stops.
 * getLinearLayout builds each row with its icon and a click handler that calls returnResult. The
 * activity closes itself on pause, so it exists only while in the foreground.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.tmnavigator.misc.NavConsts;

public class PointInfoActivity extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

		this.setContentView(R.layout.order_info_activity);

		if (Preferences.getNoScreenTimeout()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		ArrayList<String> mOrderAddressList;

		// A failure reading the extra is logged and the activity closes without setting a result.
		try {
			mOrderAddressList = this.getIntent().getStringArrayListExtra(NavConsts.EXTRA_ORDERINFO);
		} catch (Exception ex) {
			Logger.error(ex);

			this.finish();

			return;
		}

		LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.order_info);

		if (mOrderAddressList.size() > 0) {
			mainLinearLayout.addView(this.getLinearLayout(mOrderAddressList.get(0), StatusPoint.start, 0));
		}

		// This loop covers only the middle entries. For four addresses it adds stops at indices 1
		// and 2, while index 0 is the start and index 3 the finish. With one or two addresses the
		// loop does not run.
		for (int i = 1; i < mOrderAddressList.size() - 1; i++) {
			mainLinearLayout.addView(this.getLinearLayout(mOrderAddressList.get(i), StatusPoint.stop, i));
		}

		// Requiring more than one entry keeps a single address from being drawn as both start and
		// finish.
		if (mOrderAddressList.size() > 1) {
			mainLinearLayout.addView(this.getLinearLayout(mOrderAddressList.get(mOrderAddressList.size() - 1), StatusPoint.finish, mOrderAddressList.size() - 1));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.finish();
	}

	private void returnResult(int position) {
		// The index sent back is the row's position in the received list.
		this.setResult(Activity.RESULT_OK, new Intent().putExtra(NavConsts.EXTRA_ORDERINFO, position));

		this.finish();
	}

	private LinearLayout getLinearLayout(String text, StatusPoint statusPoint, final int codeReturn) {
		LinearLayout result = new LinearLayout(this);

		try {
			LayoutParams lpView = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

			result.setPadding(5, 5, 5, 5);
			result.setLayoutParams(lpView);
			result.setOrientation(LinearLayout.HORIZONTAL);
			result.setClickable(true);
			result.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnResult(codeReturn);
				}
			});

			TextView textView = new TextView(this);

			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setTypeface(null, Typeface.BOLD);
			textView.setLayoutParams(lpView);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText("  " + text);

			Drawable img = null;

			switch (statusPoint) {
				case start:
					img = this.getResources().getDrawable(R.drawable.arrow_s);

					break;
				case stop:
					img = this.getResources().getDrawable(R.drawable.arrow_p);

					break;
				case finish:
					img = this.getResources().getDrawable(R.drawable.arrow_f);

					break;
			}

			if (img != null) {
				// Density is truncated to an integer, so a density of 1.5 gives scale 1 and a 30
				// by 50 pixel icon, while a density of 2 gives 60 by 100.
				int scale = (int) this.getResources().getDisplayMetrics().density;

				img.setBounds(0, 0, 30 * scale, 50 * scale);
				textView.setCompoundDrawables(img, null, null, null);
			}

			result.addView(textView);
		} catch (Exception ex) {
			Logger.error(ex);
		}

		return result;
	}
}
