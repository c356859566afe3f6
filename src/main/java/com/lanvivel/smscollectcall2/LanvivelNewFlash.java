/*
 * Blinks the back camera's torch in a repeating on/off pattern, driven by a Handler tick every 100
 * ms. create() picks the first back-facing camera that reports a flash and registers torch and
 * availability callbacks; these record whether the torch is on and whether that camera is free.
 * start() blinks only after both callbacks have reported, while the torch is off and the camera is
 * available, and retries each second until both have reported. stop() cancels the tick and any
 * retry and turns the torch off. destroy() also unregisters the callbacks, so create() must come
 * before start().
 */
package com.lanvivel.smscollectcall2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.util.Log;

public class LanvivelNewFlash {

	private final String TAG = "LanvivelNewFlash";

	private CameraManager mCameraManager = null;
	private String mCameraId = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so that
	 * thread needs a Looper, and both the tick and the retry run on it.
	 */
	private Handler mHandlerBlink = new Handler();
	private Handler mHandlerInitialize = new Handler();
	private Context mContext = null;
	private boolean mRunFlag = false;
	private int mFlashMaxNumber = 0;
	private int mFlashOnNumber = 0;
	/**
	 * Counts ticks since construction; its position within a cycle of mFlashMaxNumber ticks
	 * decides whether the torch is lit.
	 */
	private int mTick = 0;
	private final long INTERVAL_MILLI_SEC = 100;
	
	private boolean mInitializeFlashOnFlag = false;
	private boolean mInitializeAvailabilityFlag = false;
	private boolean mCurrentFlashOnFlag = false;
	private boolean mCurrentAvailabilityFlag = false;

	private String mSubTag = "";

	private CameraManager.TorchCallback mTorchCallback = null;
	private CameraManager.AvailabilityCallback mAvailabilityCallBack = null;

	public LanvivelNewFlash(Context context, int iOnCount, int iOffCount, String subTag) {
		mContext = context;
		// With 10 on and 8 off ticks, one cycle is 18 ticks, or 1.8 s at 100 ms each.
		mFlashMaxNumber = iOnCount + iOffCount;
		mFlashOnNumber = iOnCount;
		mSubTag = "<" + subTag + "> ";
	}

	@SuppressLint("NewApi")
	public void create() {
		PackageManager pm = mContext.getPackageManager();
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			return;
		}
		mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		if (mCameraManager == null) {
			return;
		}
		try {
			String[] idList = mCameraManager.getCameraIdList();
			for (String id : idList) {
				CameraCharacteristics cc = mCameraManager.getCameraCharacteristics(id);
				Boolean flashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				Integer lensFacing = cc.get(CameraCharacteristics.LENS_FACING);
				// Only a back-facing camera that reports a flash is chosen; without one, mCameraId
				// stays null and every later flash call returns early.
				if (flashAvailable != null && flashAvailable && lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
					mCameraId = id;
					break;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		if (mCameraId == null) {
			return;
		}
		
		mTorchCallback = new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				super.onTorchModeChanged(cameraId, enabled);
				// Marks that the torch callback has reported at least once, which start() waits
				// for.
				mInitializeFlashOnFlag = true;
				mCurrentFlashOnFlag = enabled;
				Log.d(TAG, mSubTag + "onTorchModeChanged(): enabled=" + enabled);
			}
		};
		mAvailabilityCallBack = new CameraManager.AvailabilityCallback() {
			@Override
			public void onCameraAvailable(String cameraId) {
				super.onCameraAvailable(cameraId);
				mInitializeAvailabilityFlag = true;
				// A report for any camera counts as initialised, but only the chosen camera's id
				// changes the current availability.
				if (mCameraId != null && mCameraId.equalsIgnoreCase(cameraId)) {
					mCurrentAvailabilityFlag = true;	
				}
				Log.d(TAG, mSubTag + "onCameraAvailable() ...");
			}
			
			@Override
			public void onCameraUnavailable(String cameraId) {
				super.onCameraUnavailable(cameraId);
				mInitializeAvailabilityFlag = true;
				if (mCameraId != null && mCameraId.equalsIgnoreCase(cameraId)) {
					mCurrentAvailabilityFlag = false;
				}
				Log.d(TAG, mSubTag + "onCameraUnavailable() ...");
			}
		};
		
		// A null handler delivers the callbacks on the calling thread's Looper.
		mCameraManager.registerTorchCallback(mTorchCallback, null);
		mCameraManager.registerAvailabilityCallback(mAvailabilityCallBack, null);

		Log.d(TAG, mSubTag + "created() ...");
	}
	
	@SuppressLint("NewApi") 
	public void destroy() {
		stop();
		if (mCameraManager == null) {
			return;
		}
		if (mTorchCallback != null)
			mCameraManager.unregisterTorchCallback(mTorchCallback);
		if (mAvailabilityCallBack != null)
			mCameraManager.unregisterAvailabilityCallback(mAvailabilityCallBack);
		Log.d(TAG, mSubTag + "destroyed() ...");
	}

	private void blinkFlash(boolean on) {
		if (mCameraId == null) {
			return;
		}
		try {
			mCameraManager.setTorchMode(mCameraId, on);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	public int start() {
		if (mCameraId == null) {
			return -1;
		}
		// Until both callbacks have reported, start() is retried after one second; the checks
		// below still run, and they usually return -1 until the flags are set.
		if (!mInitializeAvailabilityFlag || !mInitializeFlashOnFlag) {
			mHandlerInitialize.removeCallbacksAndMessages(null);
			mHandlerInitialize.postDelayed(new Runnable(){
				@Override
				public void run() {	
					start();
				}
			}, 1000);
		}
		// A torch that is already lit is left alone, and -1 is returned.
		if (mCurrentFlashOnFlag) {
			return -1;
		}
		if (!mCurrentAvailabilityFlag) {
			return -1;
		}
		// Returns 0 without posting a second tick loop when blinking is already running.
		if (mRunFlag) {
			return 0;
		}
		mRunFlag = true;

		mHandlerBlink.postDelayed(new Runnable() {
			@Override
			public void run() {
				// light on every other tick during the "on" part of each cycle
				boolean light = mTick % 2 == 0 && (mTick % mFlashMaxNumber) < mFlashOnNumber;
				blinkFlash(light);
				mTick++;
				// Reposting itself keeps the loop going until stop() removes it.
				mHandlerBlink.postDelayed(this, INTERVAL_MILLI_SEC);
			}
		}, INTERVAL_MILLI_SEC);

		Log.d(TAG, mSubTag + "started() ...");
		return 1;
	}

	public void stop() {
		// A retry may still be pending even after the callbacks have reported since start().
		mHandlerInitialize.removeCallbacksAndMessages(null);
		if (!mRunFlag) {
			return;
		}
		mRunFlag = false;

		mHandlerBlink.removeCallbacksAndMessages(null);
		// The last tick may have left the torch lit, so it is switched off explicitly.
		blinkFlash(false);

		Log.d(TAG, mSubTag + "stopped() ...");
	}

}
