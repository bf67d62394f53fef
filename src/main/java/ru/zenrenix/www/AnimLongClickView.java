/*
 * Draws a growing pie-shaped arc under the finger while a button is held, and fires that button's
 * long click once the arc has run for one second. ImgButton calls start on touch down and cancel
 * on release. A handler then invalidates the view every 50 ms, and onDraw works out the sweep from
 * the time elapsed.
 */
package ru.zenrenix.www;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AnimLongClickView extends View {
  private static final long ANIM_LENGTH = 1000;
	private static final int OUTER_R = 80;
  private int dx, dy;
	private Paint paint;
	private long startAnimTime;
	private boolean inited = false;
	private boolean isAnim = false;
  private boolean isWorking = false;
	private float fx, fy;
	private ImgButton owner;
	private int radius = OUTER_R;
	
  public AnimLongClickView(Context context) {
      super(context);
  }

  public AnimLongClickView(Context context, AttributeSet attrs) {
      super(context, attrs);
  }

  public AnimLongClickView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  }

  /**
   * Each message schedules the next, so the 50 ms loop runs until cancel clears isWorking; the
   * first message stamps the start time.
   */
  private Handler animHandler = new Handler() {
  	public void handleMessage(Message msg) {
  		if (isWorking) {
  			if (!isAnim) {
  				startAnimTime = SystemClock.uptimeMillis();
  				isAnim = true;
  			}
  			sendEmptyMessageDelayed(0, 50);
  			invalidate();
  		}
  	}
  };
  
  @Override
  @SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isAnim) {
      long cur = SystemClock.uptimeMillis();
			// After ANIM_LENGTH the arc is cleared and the owner's real long click runs; owner
			// comes from start, which must run first.
			if (cur > startAnimTime+ANIM_LENGTH) {
				cancel();
				owner.doLongClick();
			} else {
				if (!inited) init();
        // The sweep grows linearly with time plus 30 degrees, starting at -90 (top). For example,
        // 500 ms in gives 180 + 30 = 210 degrees.
        int r = (int)(360.0*(cur - startAnimTime)/ANIM_LENGTH);
        r += 30;
	      // fx and fy are window coordinates; subtracting this view's own window offset turns them
	      // into view coordinates.
	      canvas.drawArc(new RectF(fx-dx-radius, fy-dy - radius,  
	      		fx-dx+radius, fy-dy+radius), -90, r, true, paint);
			}
    }
	}

	/**
	 * Runs on the first animated frame, when the view has a window position. radius becomes
	 * OUTER_R times the density cast to int, e.g. density 2.0 gives 160.
	 */
	private void init() {
		int[] arr = new int[2];
    this.getLocationInWindow(arr);
    dx = arr[0];
    dy = arr[1];
    paint = new Paint();
    paint.setColor(0xA0009933);   
    paint.setAntiAlias(true);
    float d = getResources().getDisplayMetrics().density;
    radius = (int)d * OUTER_R;
	}

	public void start(float x, float y, ImgButton b) {
		this.isWorking = true;
		animHandler.sendEmptyMessage(0);
		this.fx = x;
		this.fy = y;
		this.owner = b;
	}
	
	public void cancel() {
		this.isWorking = false;
		this.isAnim = false;
		invalidate();
	}
}
