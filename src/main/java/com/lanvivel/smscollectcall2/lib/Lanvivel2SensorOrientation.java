/*
 * Turns accelerometer and magnetometer readings into azimuth, pitch and roll in degrees and passes
 * them to onChanged. start registers both listeners and posts a timeout. Before the timeout,
 * readings only raise a success count. When the timeout fires, it reports failure if the sensors
 * are missing, the delay is not positive or no reading succeeded; otherwise later readings are
 * delivered. With bStopFlag true the first delivered reading calls stop. The first context passed
 * is kept for all later calls.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public abstract class Lanvivel2SensorOrientation
{
	private String        LTAG                 = "SensorOrientation";
	private Context       mContext             = null;
	private SensorManager mSensorManager       = null;
	private Sensor        mAccelerometer       = null;
	private Sensor        mMagnetometer        = null;
	private boolean       mRegisterListenerFlag= false;
	/**
	 * Passed to registerListener as the sampling period. The constructor always replaces this
	 * default.
	 */
	private int           mRateUs              = SensorManager.SENSOR_DELAY_UI;
	private SensorEventListener mListener      = null;
	private float[]       mGravity             = null;
	private float[]       mGeomagnetic         = null;
	private boolean       mIsAvailable         = false;
	private Handler       mInQueue             = new Handler();
	private boolean       mTimeoutFlag         = false;
	private int           mSensorCount         = 0;
	private boolean       mStopFlag            = false;

	public Lanvivel2SensorOrientation(int rateUs)
	{
		mRateUs = rateUs;
	}


	public abstract void onChanged(boolean isSuccessFlag, float fltAzimuthDegree, float fltPitchDegree, float fltRollDegree);

	private boolean checkAvailable(Context context, SensorManager sensorManager)
	{
		List<Sensor> arAccelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		Log.e(LTAG, "isAvailable(TYPE_ACCELEROMETER): arAccelerometer.size=" + arAccelerometer.size() + ", arAccelerometer=" + arAccelerometer);
		// Both sensor types need at least one sensor, or measuring is reported unavailable.
		if(arAccelerometer.size() < 1)
		{
			return false;
		}

		List<Sensor> arMagnetometer = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		Log.e(LTAG, "isAvailable(TYPE_MAGNETIC_FIELD): arMagnetometer.size=" + arMagnetometer.size() + ", arMagnetometer=" + arMagnetometer);
		if(arMagnetometer.size() < 1)
		{
			return false;
		}
		return true;
	}

	private void internal_initialize(Context context)
	{
		// Initialisation runs once; later contexts are ignored.
		if(mContext != null)
		{
			return;
		}

		mContext = context;
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mIsAvailable = checkAvailable(context, mSensorManager);

		mListener = new SensorEventListener()
		{
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				{
					mGravity = event.values;
				}
				if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				{
					mGeomagnetic = event.values;
				}

				// Each sensor reports separately, so the latest reading of each is held until both
				// are present.
				if(mGravity != null && mGeomagnetic != null)
				{
					float R[] = new float[9];
					float I[] = new float[9];
					boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
					// When the matrix can't be built, both readings are kept, and the next event
					// of either type retries with one fresh value.
					if(success)
					{
						mSensorCount++;

						float orientation[] = new float[3];
						SensorManager.getOrientation(R, orientation);
						// getOrientation gives radians. Example: an azimuth of π/2 becomes 90
						// degrees.
						float azimuth = (float) (Math.toDegrees(orientation[0]));
						float pitch   = (float) (Math.toDegrees(orientation[1]));
						float roll    = (float) (Math.toDegrees(orientation[2]));

						// Until the timeout sets this flag, successful readings only raise
						// mSensorCount, which the timeout checks.
						if(mTimeoutFlag)
						{
							onChanged(true, azimuth, pitch, roll);
							if(mStopFlag)
								stop(context);
						}

						// Clearing both makes each result wait for a fresh reading from both
						// sensors.
						mGravity = null;
						mGeomagnetic = null;
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		};
	}

	/*----------------------------------------------
		하드웨어적으로 측정이 가능한 녀석인지 리턴 (기능적으로 사용이 활성된 녀석은 아니다)
	 ----------------------------------------------*/
	public boolean isAvailable(Context context)
	{
		internal_initialize(context);
		return mIsAvailable;
	}

	/*----------------------------------------------
		방위각측정 가동 (기본 동작은 최대 타임아웃 동작이다)
	 ----------------------------------------------*/
	public void start(Context context, final long delayTime, boolean bStopFlag)
	{
		internal_initialize(context);

		// A second start while registered is ignored, along with its delay and stop flag.
		if(mRegisterListenerFlag)
		{
			Log.e(LTAG, "start(): already registered !!");
			return;
		}
		mRegisterListenerFlag = true;
		mStopFlag = bStopFlag;

		Log.d(LTAG, "start() ...");
		// The timeout is posted even when the sensors are unavailable, so the caller still gets
		// onChanged(false, ...) after delayTime. It runs on the thread whose looper created
		// mInQueue.
		mInQueue.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(mIsAvailable == false || delayTime <= 0 || mSensorCount <= 0)
				{
					onChanged(false, 0, 0, 0);  // 에러임
				}
				else
				{
					// stop does not clear this flag or mSensorCount, so after a restart readings
					// are delivered at once, before the new timeout.
					mTimeoutFlag = true;
				}
			}
		}, delayTime);

		if(mIsAvailable == false)
		{
			return;
		}

		mSensorManager.registerListener(mListener, mAccelerometer, mRateUs);
		mSensorManager.registerListener(mListener, mMagnetometer,  mRateUs);
	}


	/*----------------------------------------------
		방위각측정 중지
		start() 의 bStopFlag 가 true 면 한번만 실행되었다가 자동으로 종료된다(연속으로 동작시키기 위해서는 onChanged() 내부에서 해당 인스턴스의 start + 인자값 true 를 다시주면 된다)
	 ----------------------------------------------*/
	public void stop(Context context)
	{
		internal_initialize(context);

		if(mRegisterListenerFlag == false)
		{
			Log.e(LTAG, "stop(): already unregistered !!");
			return;
		}
		mRegisterListenerFlag = false;

		Log.d(LTAG, "stop() ...");

		// Drops the pending timeout, so no error callback arrives after stop.
		mInQueue.removeCallbacksAndMessages(null);

		if(mIsAvailable == false)
		{
			return;
		}

		// Removes the listener from both sensors at once.
		mSensorManager.unregisterListener(mListener);
	}

}
