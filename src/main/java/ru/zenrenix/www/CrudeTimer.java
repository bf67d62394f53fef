/*
 * A repeating timer that calls onTick every interval milliseconds on the Handler of the thread
 * that built it, from start until stop. It begins stopped, and the first tick comes one interval
 * after start.
 */
package ru.zenrenix.www;

import android.os.Handler;
import android.os.Message;

public abstract class CrudeTimer {
  private int interval;
  private boolean stoped;

  public boolean isStoped() {
    return stoped;
  }

  public CrudeTimer(int intervalMsec) {
    this.interval = intervalMsec;
    this.stoped = true;
    handler = new Handler() {
      public void handleMessage(Message msg) {
        if (!stoped) {
          onTick();
          // The next tick is queued only after onTick returns, so a slow tick pushes back the ones
          // after it.
          sendEmptyMessageDelayed(0, interval);
        }
      }
    };
  }

  private Handler handler;

  public void start() {
    if (stoped) {
      stoped = false;
      handler.sendEmptyMessageDelayed(0, interval);
    }
  }

  public void stop() {
    stoped = true;
    // Removing the queued message lets a later start begin a single fresh chain of ticks.
    handler.removeMessages(0);
  }

  public abstract void onTick();
}
