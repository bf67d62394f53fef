/*
 * Animates falling snow. start schedules a handler loop that fires every 50 ms, adds one flake per
 * tick until there are 30, and invalidates the view. onDraw then moves each flake one step and
 * paints it as a white circle. cancel stops the loop and clears the flakes. Nothing is drawn until
 * start has set the activity.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import ru.zenrenix.www.utils.Logger;

public class SnowView extends View {
	
	private Activity activity;
	private boolean isWorking = false;
	private Paint   paint;
	private int 	radius = 1;
	private ArrayList<SnowFlake> snowFlakes;
	private final static int OUTER_R 	= 4;	
	private final static int SPEED 		= 2;
	private final static int OFFSET_X   = 10;
	private final static int OFFSET_Y 	= 3;
	
	private Handler animHandler = new Handler() {
		public void handleMessage(Message msg) { 	
			try {
				// Returning here skips the re-post below, which is what ends the loop after
				// cancel. An exception is logged and the loop carries on.
				if(!isWorking)
					return;
				
				if(snowFlakes.size() < 30) {
					snowFlakes.add(new SnowFlake(getHeight(), getWidth(), radius));
				}
				
				invalidate();
			}
			catch(Exception ex){Logger.error(ex);};
			sendEmptyMessageDelayed(0, 50);				
		}
	};
	
	public SnowView(Context context) {
		super(context);
		init();
	}

	public SnowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SnowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			if(activity == null)
				return;
			if(isWorking) 
				for (SnowFlake snowFlake: snowFlakes) {
					snowFlake.nextStep();
					canvas.drawCircle(snowFlake.x, snowFlake.y, snowFlake.radius, paint);
				}
		}
		catch(Exception ex){Logger.error(ex);};		
	}
	
	private void init() {
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// Density is cut to an int first, so 1.5 gives radius 4 and 2.0 gives 8. Each flake then
		// gets a random radius below that.
		int density = (int)this.getResources().getDisplayMetrics().density;
		radius = OUTER_R * density;
		snowFlakes = new ArrayList<SnowFlake>();
	}
	
	public void start(Activity a) {
		try {
			activity = a;
			isWorking = true;
			animHandler.sendEmptyMessageDelayed(0, 50);
		}
		catch(Exception ex){Logger.error(ex);};
	}
	
	public void cancel() {
		try {
			isWorking = false;
			snowFlakes.clear();
			invalidate();
		}
		catch(Exception ex){Logger.error(ex);};
	}
	
	public void updateSnowFlake(){
		for (SnowFlake snowFlake : snowFlakes) {
			snowFlake.nextStep();
		}
	}
	
	protected static class SnowFlake {
		public  float x;
		public  float y;
		private int width;
		private int height;		
		private final float speedY;
		public  float radius;
		private final float range;
		private final float offsetCos;
		private final float driftX;

		/**
		 * Width and height are taken once at creation. A flake made before layout, with size 0,
		 * resets to the top on every step.
		 */
		public SnowFlake(int screenHeight, int screenWidth, int sizeR){
			x = (int) (Math.random() * screenWidth);
			y = (int) (Math.random() * screenHeight * 5.0 / 6.0);
			height = screenHeight;
			width = screenWidth;
			radius = (float) (sizeR * Math.random());
			offsetCos = y;
			driftX = (float)(Math.random() - 0.5);			
			range = (float) (Math.random()*OFFSET_X)+radius;
			speedY = (float)(SPEED + (Math.random() * OFFSET_Y));
		}

		/**
		 * Falls 2 to 5 px per step and sways by a cosine of its depth with amplitude range, plus a
		 * fixed drift under half a pixel. Past the bottom it restarts at y 0 with a new random x.
		 */
		public void nextStep(){
			y += speedY;
			x += driftX + Math.cos(y / (range * 2) + offsetCos) * range;			
			if (y < 0 || y > height) {
				y = 0;
				x = (int) (Math.random() * width);
			}
		}
	}
}
