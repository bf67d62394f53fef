/*
 * Dialog-styled chooser that offers either the full route or the route to its start point, and
 * returns the choice to the caller as 0 or 1 under EXTRA_ROUTEINFO. The "size" extra adjusts the
 * choices. With zero the screen closes at once. With one the full-route option is hidden and the
 * remaining option is relabelled. The screen finishes itself on pause.
 */
package ru.zenrenix.tmnavigator.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.tmnavigator.misc.NavConsts;

public class RouteInfoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;

		this.setContentView(R.layout.route_info_activity);

		if (Preferences.getNoScreenTimeout()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		LinearLayout routeFullLayout = ((LinearLayout) this.findViewById(R.id.route_full));

		routeFullLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RouteInfoActivity.this.returnResult(0);
			}
		});

		LinearLayout routeToStartLayout = ((LinearLayout) this.findViewById(R.id.route_to_startpoint));

		routeToStartLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RouteInfoActivity.this.returnResult(1);
			}
		});

		int size = 0;

		// Without extras both options stay visible.
		if (this.getIntent().getExtras() != null) {
			try {
				size = this.getIntent().getExtras().getInt("size", 0);
			} catch (Exception ex) {
				Logger.error(ex);
			}

			// finish does not end this method, so the next check still runs, but it cannot match
			// when size is zero.
			if (size == 0) {
				this.finish();
			}

			if (size == 1) {
				routeFullLayout.setVisibility(View.GONE);
				((TextView) this.findViewById(R.id.text_route_to_startpoint)).setText(R.string.route_to_point_text);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.finish();
	}

	private void returnResult(int extraInfo) {
		this.setResult(Activity.RESULT_OK, new Intent().putExtra(NavConsts.EXTRA_ROUTEINFO, extraInfo));

		this.finish();
	}
}
