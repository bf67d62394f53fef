/*
 * Shows a message passed in the intent extras and, when asked, closes itself after a countdown.
 * The extras give the text, whether to count down, when the message was created and the delay in
 * seconds. While shown, the form registers itself with Core; on pause it unregisters and finishes.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.ui.CommonAct;

public class MessageForm extends CommonAct {
	private int timer = 5;
	private Activity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageform);
		activity = this;
		
		TextView tv = (TextView) findViewById(R.id.messageText);
		boolean useTimer = false;
		long time = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			tv.setText(extras.getString(getString(R.string.msgf_text)));
			useTimer = extras.getBoolean(getString(R.string.msgf_timer), false);
			time = extras.getLong(getString(R.string.msgf_time), 0);
			// The delay defaults to 5 and is also the first number shown in the close text.
			timer = extras.getInt(getString(R.string.msgf_delay), 5);
		}

		TextView tvClose = (TextView) findViewById(R.id.closeText);
		
		if (useTimer) {
			timerHandler.sendEmptyMessageDelayed(0, 1000);
			updateTimerText();
			// A message more than 5 seconds old when the form opens closes at once; a time of 0
			// skips this check.
			if (time != 0 ) {
				if (System.currentTimeMillis() - time > 5000) {
					finish();
				}
			}
		} else {
			tvClose.setVisibility(View.GONE);
		}
		Core.setServiceMessageActivity(this);
	}
	
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateTimerText();
			// The text reads 5 at creation and again at the first tick, then 4 down to 0. The form
			// finishes on the sixth tick, about 6 seconds in.
			if (--timer >= 0) {
				sendEmptyMessageDelayed(0, 1000);
			} else {
				activity.finish();
			}
		}
	};
	
	private void updateTimerText() {
		TextView tv = (TextView) findViewById(R.id.closeText);
		tv.setText(getString(R.string.msgf_so) + timer + getString(R.string.msgf_sc));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Core.setServiceMessageActivity(null);
		// Finishing on pause means the form never outlives leaving the screen.
		finish();
	}
}
