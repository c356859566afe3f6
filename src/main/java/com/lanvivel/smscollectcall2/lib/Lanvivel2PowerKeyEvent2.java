/*
 * Reports each screen-off as a power-key press or not, by comparing the lock state now with a
 * remembered state. start, update and the unlock broadcast set that state. The unlock broadcast
 * also clears it and calls onUnlockScreenEvent. start must run before stop, which unregisters
 * through the context saved by start.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public abstract class Lanvivel2PowerKeyEvent2
{
	final String LTAG = "Deowave2PowerKeyEvent2";

	private BroadcastReceiver mScreenEventReceiver = null;

	private Context mContext = null;
	private boolean mFirstScreenLockedFlag = false;

	public abstract void onPowerKeyEvent(boolean isPowerKeyPressed);

	public abstract void onUnlockScreenEvent();

	/*
		PowerKeyEvent 를 감지하기 위한 리시버 등록 (해제는 stop())
		- 전원키(혹은 홈버튼) 눌렀을때에만 해당 스크린에 lock 이 걸리는 형태에서는 전원키 이벤트를 보정하는 용도임
	*/
	public void start(Context context, boolean isScreenLocked)
	{
		mContext = context;
		mFirstScreenLockedFlag = isScreenLocked;

		mScreenEventReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(LTAG, "onReceive(): intent=" + intent);
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					Lanvivel2Sys sys = new Lanvivel2Sys();
					boolean isScreenLocked      = sys.isScreenLocked(mContext);
					boolean isPowerKeyPressed   = false;

					// The event counts as a press only when the screen is locked now and was
					// remembered as unlocked. Screen-off does not change the remembered state, so
					// repeated screen-offs before an unlock each report true.
					if(isScreenLocked && !mFirstScreenLockedFlag)
					{
						isPowerKeyPressed = true;   // 홈버튼(전원버튼) 누른 경우에만 해당한다
					}

					if(isPowerKeyPressed)
					{
						Log.d(LTAG, "onReceive(): isPowerKeyPressed is true");
						onPowerKeyEvent(isPowerKeyPressed);
					}
					else
					{
						Log.d(LTAG, "onReceive(): isPowerKeyPressed is false");
						onPowerKeyEvent(isPowerKeyPressed);
					}
				}
				else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
				{
					mFirstScreenLockedFlag = false;
					onUnlockScreenEvent();
				}
			}
		};
		// One receiver is registered under two filters. The single unregisterReceiver in stop
		// removes both registrations. Screen-off is delivered only to receivers registered at
		// runtime.
		mContext.registerReceiver(mScreenEventReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		mContext.registerReceiver(mScreenEventReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
	}

	public void update(boolean isScreenLocked)
	{
		mFirstScreenLockedFlag = isScreenLocked;
		return;
	}

	public void stop()
	{
		mContext.unregisterReceiver(mScreenEventReceiver);
	}
}
