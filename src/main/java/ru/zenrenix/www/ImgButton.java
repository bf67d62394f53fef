/*
 * A single-line, top-aligned button whose long click needs a held press. On touch down it starts
 * the screen's AnimLongClickView at the touch point in window coordinates. Only when that
 * animation completes does doLongClick run the platform long click, and release or cancel stops
 * it. The button also debounces clicks and can blink itself.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class ImgButton extends Button {
  /**
   * Static, so the 500 ms debounce window is shared by every ImgButton rather than kept per
   * button.
   */
  private static long lastClickTime = 0; 
	
  private AnimLongClickView animView;
  
	private int dx, dy;
	private boolean adjusted = false;
	
  public ImgButton(Context context) {
      super(context);
      init();
  }

  public ImgButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
  }

  public ImgButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
  }

  private void init() {
      this.setSingleLine(true);
      this.setEllipsize(TextUtils.TruncateAt.END);
      this.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
  }
  
  /**
   * Runs once, on the first draw. It caches the window offset used for touch points and sets the
   * top padding to half the clip height minus 32, keeping the current padding if that is under 8.
   * For example, height 120 gives 28.
   */
  private void adjust(Canvas canvas) {
  	adjusted = true;
    int[] arr = new int[2];
    this.getLocationInWindow(arr);
    dx = arr[0];
    dy = arr[1];
    Rect r = canvas.getClipBounds();
    int d = r.height() / 2;
    int top;
    top = d - 32;
    if (top < 8) top = this.getPaddingTop();
    this.setPadding(this.getPaddingLeft(), top, this.getPaddingRight(), this.getPaddingBottom());
  }
  
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// animView must be set through setAnimView before a long-clickable button is touched; dx
		// and dy stay 0 until the first draw.
		if (this.isLongClickable()) {
      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      	if (this.isEnabled()) {
      		animView.start(dx+event.getX(), dy+event.getY(), this);
      	}
      	break;
      case MotionEvent.ACTION_MOVE:
      	break;
      default:
      	animView.cancel();
      }
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Keeps the framework's own long-press timer from reaching the listener; long clicks arrive
	 * only through doLongClick.
	 */
	public boolean performLongClick() {
		return false;
	}
	
	public void doLongClick() {
		super.performLongClick();
	}
	
	/**
	 * The view must be the screen's AnimLongClickView; the long-press animation is drawn on it.
	 */
	public void setAnimView(View v) {
		animView = (AnimLongClickView) v;
	}

	/**
	 * Dims and restores the button count times, 300 ms each, to draw the driver's eye to it.
	 */
	public void startBlink(final int count) {
		post(new Runnable() {
			private int step = 0;

			public void run() {
				setAlpha(step % 2 == 0 ? 0.3f : 1f);
				if (++step < count * 2)
					postDelayed(this, 300);
			}
		});
	}
	
  @Override
	protected void onDraw(Canvas canvas) {
		if (!adjusted) adjust(canvas);
		super.onDraw(canvas);
	}
	
	@Override
	public boolean performClick() {    
		// ignore repeated clicks within 500 ms
		if ((SystemClock.uptimeMillis() - lastClickTime) > 500){
			lastClickTime = SystemClock.uptimeMillis();
      return super.performClick();
		}
		else
		{
			return false;
		}
	}
}
