package com.lanvivel.smscollectcall2.lib;

import android.os.Handler;

public abstract class Lanvivel2PostDelayed
{
	private boolean    mRunFlag  = false;
	private Handler    mHandler  = new Handler();
	private Runnable   mAction   = null;

	public abstract Runnable setAction();

	public Lanvivel2PostDelayed()
	{
		// setAction runs from this constructor, before subclass field initializers, so it must not
		// rely on them.
		mAction = setAction();
	}

	// 기다린후 실행된다 (기존 동작중인게 있으면 그것 취소후 재가동)
	public void restart(int nIntervalMs)
	{
		if(mRunFlag)
		{
			mHandler.removeCallbacks(mAction);
		}

		mRunFlag = true;
		mHandler.postDelayed(mAction, nIntervalMs);
	}

	// 실패, 성공후 실행중인 녀석을 모두 stop 시킨다
	public void cancel()
	{
		if(mRunFlag == false)
		{
			return;
		}

		mRunFlag = false;
		mHandler.removeCallbacks(mAction);
	}

}
