package com.lanvivel.smscollectcall2.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Same tick loop as Lanvivel2Timer, but messages go to processingMessage() through a Handler owned
 * by this object.
 */
abstract public class Lanvivel2Timer2 {
  private final String TAG = "Deowave2Timer2";
  public final int EVENT_TIMER_EXPIRED = -1;
  public final int EVENT_TIMER_STOPPED = -2;

  private Thread[] mThread = null;
  private boolean[] mStopFlag = null;
  private boolean[] mPauseFlag = null;
  private int[] mTick = null;

  /**
   * The no-argument Handler binds to the Looper of the constructing thread. Instances must be
   * created on a thread that has one, and processingMessage() runs there.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      processingMessage(msg);
    }

  };


  public Lanvivel2Timer2() {
    mThread   = new Thread[1];    // Array 로 만들면서 final 변수 사용 가능
    mStopFlag = new boolean[1];
    mPauseFlag = new boolean[1];
    mTick     = new int[1];       // Array 로 만들면서 final 변수 사용 가능

    mThread[0] = null;
    mStopFlag[0] = false;
    mPauseFlag[0] = false;
    mTick[0] = 0;
  }

  abstract public void processingMessage(Message msg);

  public int getTick() {
    return mTick[0];
  }

  /**
   * count > 0 sends ticks 1..count, then EVENT_TIMER_EXPIRED. count <= 0 sends 1 each period until
   * stop(), then EVENT_TIMER_STOPPED. The first message comes only after one sleep. Returns false
   * while running.
   */
  public boolean start(final int millisec, final int count, boolean startNow) {
    if ( mThread[0] != null ) {
      Log.e(TAG, "start(): already started");
      return false;
    }

    Log.e(TAG, "start(): startNow=" + startNow);
    // Each run gets its own stop flag and tick, so a stopped thread that is still winding down
    // neither sees the next run's cleared flag nor shares its tick.
    final boolean[] stopFlag = mStopFlag = new boolean[1];
    final int[] tick = mTick = new int[1];
    mPauseFlag[0] = !startNow;
    mThread[0] = new Thread() {
      public void run() {
        try {
          while (!stopFlag[0]) {
            if (!mPauseFlag[0]) {
              if (tick[0] > 0) {
                if (count > 0)
                  mHandler.sendEmptyMessage(tick[0]);
                else
                  mHandler.sendEmptyMessage(1);
              }
              tick[0]++;
            }
            // While paused the tick does not advance, so a counted run is stretched by the paused
            // time.
            if ( count > 0 && tick[0] > count)
              break;
            Thread.sleep(millisec);
          }
        } catch (InterruptedException e) {
        }
        if ( stopFlag[0] )
          mHandler.sendEmptyMessage(EVENT_TIMER_STOPPED);
        else
          mHandler.sendEmptyMessage(EVENT_TIMER_EXPIRED);
        // A later start() may already have put its own thread here.
        if ( mThread[0] == this )
          mThread[0] = null;
      }
    };
    mThread[0].start();

    return true;
  }

  /**
   * Returns false unless the timer was stopped first, because start() refuses while running.
   */
  public boolean restart(int millisec, int count, boolean startNow) {
    mTick[0] = 0;
    return start(millisec, count, startNow);
  }

  /**
   * Zeroes the tick without stopping the thread, so a counted run begins its count again.
   */
  public boolean reset() {
    mTick[0] = 0;

    if ( mThread[0] == null ) {
      Log.e(TAG, "reset(): already stopped");
      return false;
    }

    return true;
  }

  public boolean stop() {
    if ( mThread[0] == null ) {
      Log.e(TAG, "stop(): already stopped");
      return false;
    }

    Log.e(TAG, "stop() ...");
    mStopFlag[0] = true;
    if ( mThread[0] != null ) {
      mThread[0].interrupt();
      mThread[0] = null;
    }

    return true;
  }

  public void pause() {
    Log.e(TAG, "pause() ...");
    mPauseFlag[0] = true;
  }

  public void resume() {
    Log.e(TAG, "resume() ...");
    mPauseFlag[0] = false;
  }
}
