/*
 * A button that draws its own two lines of text: a park name on top and a larger bold statistic
 * below. The background depends on the theme and on a park color state. Callers set the text with
 * setParkName and setParkStat and the color with setParkColor. onDraw then shrinks each line until
 * it fits the button width minus a margin. Clicks are throttled through one timestamp shared by
 * every instance.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import ru.zenrenix.www.misc.Enums;

public class ParkButton extends Button {
	private String parkName = "";
	private String parkStat = "";
	private Paint paint;	
	
	/**
	 * Static, so the 500 ms window spans all ParkButton instances: a click on one button also
	 * blocks a click on any other within that time.
	 */
	private static long lastClickTime = 0;

	public ParkButton(Context context) {
		super(context);
		init();
	}

	public ParkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public ParkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		if(Preferences.isDayTheme()){
			paint.setColor(0xFF323232);
			setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_simple_day));
		}
		else {
			paint.setColor(0xFFBEBEBE);
			setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_simple));
		}
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = this.getWidth();
		int h = this.getHeight();
		canvas.save();
		Rect r = canvas.getClipBounds();
		// Narrows the clip by a twentieth of its width on each side. For a 200 px clip that is 10
		// px per side, leaving 180 px, which is also the width each text line must fit.
		r.left  += r.width()/20;
		r.right -= r.width()/20;
		canvas.clipRect(r);
		
		// Рисуем название парковки
		paint.setTextSize(h/4);		
		paint.setTypeface(Typeface.DEFAULT);
		
		// Shortening writes back into parkName, so later draws see the cut string. Portrait cuts
		// anything over 12 chars to 10 plus two dots. Landscape cuts only names over 20 chars, to
		// 18 plus two dots, so a 15-char name stays whole there.
		if(parkName.length()>12){
			if(Core.getMainContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				String ten = parkName.substring(0,10);
				parkName = ten+"..";
			}
			else if(parkName.length()>20){				
				if(Core.getMainContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					String ten = parkName.substring(0,18);
					parkName = ten+"..";
				}
			}
		}		
		
		if(paint.measureText(parkName)>=r.width()){			
						
			// Shrinks in steps of about one eleventh of the start size. With h = 100 the size
			// starts at 25 and drops by about 2.2 per pass until the text fits, the size is 10 or
			// less, or the next step would reach zero.
			float delta = paint.getTextSize()/11.3f;
			
			while (paint.measureText(parkName) >= r.width() && paint.getTextSize() > 10){
				if ((paint.getTextSize() - delta) <=0)
					break;
				
				paint.setTextSize(paint.getTextSize() - delta);
			}
		}		
		
		canvas.drawText(parkName,w/2, h/2-h/5, paint);
		
		// Рисуем показатели парковки
		paint.setTextSize(h/2);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		if(paint.measureText(parkStat)>=r.width()){			
			
			float delta = paint.getTextSize()/11.3f;
			
			while (paint.measureText(parkStat) >= r.width() && paint.getTextSize() > 10){
				if((paint.getTextSize() - delta) <=0)
					break;

				paint.setTextSize(paint.getTextSize() - delta);
			}
		}
		
		canvas.drawText(parkStat, w/2, h-h/5, paint);
		
	    canvas.restore();
	}
	
	public void setParkName(String name) {
		parkName = name;				
	}
	
	public void setParkStat(String stat) {
		parkStat = stat;				
	}
	
	/**
	 * NoParking and NoOrders share the plain background, and any value not listed falls to the
	 * blue one.
	 */
	public void setParkColor(Enums.ParkColor pc) {
		switch (pc) {
		case NoParking:
		case NoOrders:
			if(Preferences.isDayTheme())
				setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_simple_day));
			else
				setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_simple));
			break;
		case HasOrdersNoCars:		
			if(Preferences.isDayTheme())
				setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_green_day));
			else
				setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_green));
			break;
		case HasOrdersAndCars:
			if(Preferences.isDayTheme())
				setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_yellow_day));
			else
				setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_yellow));
			break;
		default:
			if(Preferences.isDayTheme())
				setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_blue_day));
			else
				setBackgroundDrawable(getResources().getDrawable(R.drawable.parks_bg_blue));
			break;
		}
		
		refreshDrawableState();
	}
	
	@Override
	public boolean performClick() {
		boolean res = false;
		// Only a click more than 500 ms after the last accepted one reaches the listener. A
		// suppressed click returns false and leaves the timestamp unchanged.
		if (SystemClock.uptimeMillis() - lastClickTime > 500) {
			lastClickTime = SystemClock.uptimeMillis();
			res = super.performClick();
		}
		return res;
	}
}
