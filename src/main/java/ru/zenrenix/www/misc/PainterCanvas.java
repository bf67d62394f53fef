/*
 * Each touch event extends one Path, and the whole stroke is drawn again into the shared bitmap.
 * Meanwhile a separate loop posts that bitmap to the surface. The touch side and the loop touch
 * the bitmap only inside the painter's synchronized methods and block. The view passes its
 * lifecycle on to the painter: surfaceCreated starts the loop, surfaceChanged and onSizeChanged
 * resize the bitmap, and surfaceDestroyed stops the loop. clearBitmap wipes the bitmap to white
 * and lifts a freeze.
 */
package ru.zenrenix.www.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The signature pad of SignPaintAct: finger strokes are drawn into a white bitmap the size of the
 * view, and the painter thread copies that bitmap onto the surface while the surface exists.
 * saveBitmap writes the bitmap as a JPEG into the app's files under the given name, where
 * CardReaderData.sendSign takes it from.
 */
public class PainterCanvas extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Created once, with the view. Each time the surface is created it starts a new worker thread,
	 * and each time the surface is destroyed it stops that thread.
	 */
	private final PainterThread thread;
	/**
	 * Reused for every stroke and reset when a finger goes down, so it only ever holds the current
	 * stroke.
	 */
	private final Path path = new Path();

	public PainterCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		thread = new PainterThread(getHolder());
		setFocusable(true);
	}

	public PainterThread getThread() {
		return thread;
	}

	public void saveBitmap(String fileName) throws FileNotFoundException {
		// MODE_PRIVATE without append replaces any earlier file of the same name. If the file
		// cannot be opened, FileNotFoundException goes up to the caller.
		FileOutputStream out = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			// Before any size is known, getBitmap yields a 1×1 bitmap, so saving then writes a
			// single white pixel. 90 is the JPEG quality on the 0–100 scale.
			thread.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			try {
				// A failure while closing is ignored, so the caller sees no error from closing.
				out.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		thread.setSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Starts a new stroke. The extra half-pixel segment makes a tap without movement
				// leave a round dot; a lone moveTo would draw nothing.
				path.reset();
				path.moveTo(event.getX(), event.getY());
				path.lineTo(event.getX() + 0.5f, event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Batched move events carry in-between positions. Adding them keeps fast curves
				// from turning into straight chords.
				for (int i = 0; i < event.getHistorySize(); i++)
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				path.lineTo(event.getX(), event.getY());
				break;
			default:
				// Other actions, such as a cancel, go to the parent and draw nothing.
				return super.onTouchEvent(event);
		}
		// Redraws the whole current stroke. Earlier strokes are already in the bitmap, since the
		// path only holds this one.
		thread.drawPath(path);
		invalidate();
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread.startPainting();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.setSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.stopPainting();
	}

	/**
	 * Holds the bitmap and copies it onto the surface about 25 times a second while painting; a
	 * frozen painter takes no more strokes.
	 */
	public static class PainterThread implements Runnable {

		private final SurfaceHolder holder;
		private final Paint paint = new Paint();
		private Bitmap bitmap;
		/**
		 * Written by freeze without a lock and read inside the synchronized drawPath, so it is
		 * volatile to make the change visible.
		 */
		private volatile boolean frozen;
		/**
		 * Marks which thread owns the loop. run keeps going only while it is the current thread,
		 * so clearing this field ends the loop even if no interrupt reaches it.
		 */
		private volatile Thread worker;

		PainterThread(SurfaceHolder holder) {
			this.holder = holder;
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// Stroke width is in pixels, and the round cap and join shape the tap dots and the
			// corners of strokes.
			paint.setStrokeWidth(6);
		}

		public void freeze() {
			frozen = true;
		}

		public synchronized void clearBitmap() {
			if (bitmap != null)
				bitmap.eraseColor(Color.WHITE);
			frozen = false;
		}

		synchronized void setSize(int width, int height) {
			// Ignores zero or negative sizes and the current size. For example, 0×400 does
			// nothing, and 800×400 given twice allocates a bitmap only once.
			if (width <= 0 || height <= 0 || (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height))
				return;
			Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			resized.eraseColor(Color.WHITE);
			// Keeps the drawing at the top-left corner. Growing from 400×200 to 800×400 adds white
			// to the right and below, while shrinking cuts off the right and bottom.
			if (bitmap != null)
				new Canvas(resized).drawBitmap(bitmap, 0, 0, null);
			bitmap = resized;
		}

		synchronized Bitmap getBitmap() {
			// Means callers never get null, even before layout.
			if (bitmap == null)
				setSize(1, 1);
			return bitmap;
		}

		synchronized void drawPath(Path path) {
			if (!frozen && bitmap != null)
				new Canvas(bitmap).drawPath(path, paint);
		}

		void startPainting() {
			// Does nothing while a worker exists, so a second call does not start a second loop.
			if (worker == null) {
				worker = new Thread(this, "Painter");
				worker.start();
			}
		}

		void stopPainting() {
			// The worker is copied before the field is cleared, and the loop's own check relies on
			// the field being cleared. The interrupt wakes the worker from its sleep, and the join
			// waits at most 500 ms before returning either way.
			Thread w = worker;
			worker = null;
			if (w != null) {
				w.interrupt();
				try {
					w.join(500);
				} catch (InterruptedException e) {
				}
			}
		}

		@Override
		public void run() {
			while (worker == Thread.currentThread()) {
				// May return null while the surface is not ready. In that case nothing is posted,
				// but the loop still sleeps.
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					try {
						// Holding the painter's lock stops a resize or a stroke from changing the
						// bitmap while it is being copied.
						synchronized (this) {
							if (bitmap != null)
								canvas.drawBitmap(bitmap, 0, 0, null);
						}
					} finally {
						// In a finally block so the surface is released even if drawing throws.
						holder.unlockCanvasAndPost(canvas);
					}
				}
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					// The interrupt from stopPainting lands here and ends the loop without waiting
					// for the next check.
					return;
				}
			}
		}
	}
}
