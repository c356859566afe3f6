/*
 * Runs one of two vibration patterns at a time, guarded by a running flag: start() is ignored
 * while the flag is set, and stop() cancels only after a start. The flag is cleared only by
 * stop(), so after the one-shot notification pattern ends, start() is still ignored until stop()
 * is called. The vibrator service is fetched on the first call.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.os.Vibrator;

public class Lanvivel2Vibrate {
	private final String TAG = "Deowave2Vibrate";

	public final int TYPE_RINGTONE = 0;
	public final int TYPE_NOTIFICATION = 1;

	private Vibrator mVibrator = null; 
	private boolean mRunningFlag = false;

	public void initialize_internal(Context context) {
		if (mVibrator != null)
			return;
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public void start(Context context, int type, long offMillis) {
		initialize_internal(context);

		if (mRunningFlag)
			return;
		mRunningFlag = true;

		// The array alternates off and on times: wait offMillis, buzz 200 ms, pause 50 ms, buzz
		// 200 ms, pause 50 ms, played once.
		if ( type == TYPE_NOTIFICATION) {
			mVibrator.vibrate(new long [] {offMillis, 200, 50, 200, 50}, -1); // repeat:제어값은 0 : 0번부터 반복, 1 : 1번부터 반복, -1 : 반복 안 함.
		} else { // default. or TYPE_RINGTONE
			mVibrator.vibrate(new long [] {offMillis, 2000, 2000}, 1); // offMillis wait, then 2000 on / 2000 off repeated from index 1.
		}
	}
	
	public void stop(Context context) {
		initialize_internal(context);

		if (mRunningFlag == false)
			return;
		mRunningFlag = false;

	    mVibrator.cancel();
	}
}
