/*
 * Runs a supplied task on the main thread and keeps reposting it every 500 ms, so it repeats until
 * stop removes the pending post.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second between start() and stop().
 */
public class Blinker {

  private static final long INTERVAL_MILLIS = 500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;

  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public Blinker(Runnable tick) {
    this.tick = tick;
  }

  void start() {
    // Without this guard a second start would post a second copy of the loop, doubling the tick
    // rate.
    if (!running) {
      running = true;
      handler.post(loop);
    }
  }

  void stop() {
    running = false;
    handler.removeCallbacks(loop);
  }
}
