/*
 * Plays an alert as any mix of ringtone melody, vibration and torch blinking, and keeps a
 * notification posted for it, either as a foreground-service notification or as a plain one.
 * play() saves the ringer mode and ring volume, sets a volume from setVolume, starts the chosen
 * outputs and posts the notification. stop() halts those outputs and restores the saved mode and
 * volume. replay() restarts a TYPE_NOTIFICATION alert. The constructor needs a thread with a
 * Looper because of its Handlers. destroy() stops playback, removes the notification and
 * unregisters the flash callbacks.
 */
package com.lanvivel.smscollectcall2;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvivel.smscollectcall2.lib.Lanvivel2Vibrate;

public class LanvivelNewRingtone {
	private String LTAG = "LanvivelNewRingtone";
	private boolean mInitFlag = false;

	private int mNotificationID = 0;
	private Service mService = null;
	private boolean mPlayFlag = false;
	private AudioManager mAudioManager = null;
	private Lanvivel2Vibrate mVibrate = new Lanvivel2Vibrate();
	private LanvivelNewFlash mNewFlash = null;
	private Ringtone mRingtone = null;
	/**
	 * mSavedRingtoneVolume and mSavedRingerMode are captured in play() before anything is changed,
	 * and restoreVolume() writes them back in stop().
	 */
	private int mRingtoneMaxVolume = 0, mSavedRingtoneVolume = 0, mSavedRingerMode = 0;
	private int mIncreasePercent = 0;
	private NotificationCompat.Builder mBuilder = null;
	private NotificationManager mNotificationManager = null;
	private Context mContext = null;
	private boolean mMelodyFlag = false;
	private boolean mVibrateFlag = false;
	private boolean mFlashFlag = false;
	private int mRingtoneType = 0;
	private boolean mIgnoreSilentMode = false;
	/**
	 * The melody replay loop runs on this Handler, which is bound to the constructing thread's
	 * Looper.
	 */
	private Handler mAutoReplayQueue = new Handler();

	public LanvivelNewRingtone(Context context, int nNotificationID, Service service, String subTag) {
		Log.e(LTAG, "Constructor() ...");
		mInitFlag = true;
		mNotificationID = nNotificationID;
		mService = service;
		mContext = context;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mRingtone = RingtoneManager.getRingtone(  context, RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE ) );
		mRingtoneMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 10 on and 8 off ticks give five quick flashes, then a pause, in each cycle.
		mNewFlash = new LanvivelNewFlash(mContext, 10, 8, subTag);
		// On a device without a back flash, the flash start, stop and destroy calls made later
		// have no effect.
		mNewFlash.create();
	}

	public boolean create(NotificationCompat.Builder builder) {
		if (!mInitFlag) {
			Log.e(LTAG, "create(): not initialized");
			return false;
		}
		mBuilder = builder;
		startNotification();
		return true;
	}
	
	public boolean destroy() {
		if (!mInitFlag) {
			Log.e(LTAG, "destroy(): not initialized");
			return false;
		}
		// Stopping first restores the volume and ringer mode before the notification is removed.
		if (mPlayFlag) {
			stop();
		}
		stopNotification();
		mNewFlash.destroy();
		return true;
	}

    /**
     * A null service means a plain notification under the same ID; with a null builder nothing is
     * posted. Posting again under the same ID replaces what is shown with the current builder.
     */
    private void startNotification() {
    	if (mService != null) {
    		Log.e(LTAG, "startNotification(): startForeground(" + mNotificationID + ")");
    		if (mBuilder != null) {
        		mService.startForeground(mNotificationID, mBuilder.build());
    		}
    	}
    	else {
    		Log.e(LTAG, "startNotification(): startNotify(" + mNotificationID + ")");
    		if (mBuilder != null) {
    			mNotificationManager.notify(mNotificationID, mBuilder.build());	
    		}
    	}
    }

    private void stopNotification() {
    	if (mService != null) {
    		Log.e(LTAG, "stopNotification(): stopForeground(" + mNotificationID + ")");
    		if (mBuilder != null) {
    			// stopForeground(true) also removes the foreground notification.
    			mService.stopForeground(true);	
    		}	
    	}
    	else {
    		Log.e(LTAG, "stopNotification(): stopNotify(" + mNotificationID + ")");
    		if (mBuilder != null) {
    			mNotificationManager.cancel(mNotificationID);	
    		}	
    	}
    }

	public int play(int nIncreasePercent, int nMaxPercent, NotificationCompat.Builder builder, String melodyName, int nRingtoneType, boolean melodyFlag, boolean vibrateFlag, boolean flashFlag, boolean bIgnoreSilentMode, long vibrationDelay) {
		Log.e(LTAG, "play(): nIncreasePercent=" + nIncreasePercent + ", nMaxPercent=" + nMaxPercent);
		if (!mInitFlag) {
			Log.e(LTAG, "play(): not initialized");
			return -1;
		}
		// Refusing a second play keeps the saved mode and volume from being overwritten with
		// values this method already changed.
		if (mPlayFlag) {
			Log.e(LTAG, "play(): already play, not stopped");
			return -2;
		}
		
		// When L.Sys.isHeadsetConnected returns true, the melody is turned off and vibration on,
		// whatever the caller asked for.
		if (L.Sys.isHeadsetConnected(mContext)) {
			vibrateFlag = true;
			melodyFlag = false;
		}
		
		mIncreasePercent = nIncreasePercent;
		mBuilder = builder;
		mPlayFlag = true;
		mMelodyFlag = melodyFlag;
		mVibrateFlag = vibrateFlag;
		mFlashFlag = flashFlag;
		mRingtoneType = nRingtoneType;
		mIgnoreSilentMode = bIgnoreSilentMode;
		
		mSavedRingerMode = mAudioManager.getRingerMode();
		mSavedRingtoneVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		
		// In silent mode, unless it is ignored, nothing is played and only the notification is
		// posted.
		if (mSavedRingerMode != AudioManager.RINGER_MODE_SILENT || mIgnoreSilentMode) {
			int volume = 0;
			if (mMelodyFlag) {
				volume = setVolume(nIncreasePercent, nMaxPercent);
				// A non-zero volume forces normal ringer mode so that the ring stream can be heard
				// even if the saved mode was vibrate.
				if (volume > 0) {
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);	
				}
				if (melodyName != null) {
					// The old ringtone is stopped before its reference is replaced, since it could
					// not be reached afterwards.
					if (mRingtone != null && mRingtone.isPlaying()) {
						mRingtone.stop();
					}
					mRingtone = RingtoneManager.getRingtone(  mContext, Uri.parse(melodyName));
				}
				if (mRingtone == null) {
					Log.e(LTAG, "play(RINGER_MODE_NORMAL): mRingtone is null");
				}
				else {
					mRingtone.play();
					// TYPE_NOTIFICATION plays once and is repeated through replay(). Other types are
					// restarted once a second whenever playback has ended.
					if (mRingtoneType != RingtoneManager.TYPE_NOTIFICATION) {
						// keep replaying the melody until stopped
						mAutoReplayQueue.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Checked once a second, so a finished ringtone restarts within
								// about a second.
								if (!mRingtone.isPlaying()) {
									mRingtone.play();
								}
								mAutoReplayQueue.postDelayed(this, 1000);
							}
						}, 1000);
					}					
				}
			}
			if (mVibrateFlag) {
				if (mRingtoneType == RingtoneManager.TYPE_NOTIFICATION) {
					mVibrate.start(mContext, mVibrate.TYPE_NOTIFICATION, vibrationDelay);
				}
				else {
					mVibrate.start(mContext, mVibrate.TYPE_RINGTONE, vibrationDelay);
				}
				// volume is 0 when the melody is off or setVolume gave 0, and the ringer is then
				// put in vibrate mode to match.
				if (volume == 0) {
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				}
			}
			if (mFlashFlag) {
				mNewFlash.start();
			}
		}
		
		// The notification is posted even in silent mode, and 0 is returned.
		startNotification();
		return 0;
	}

	/**
	 * Only valid for TYPE_NOTIFICATION while playing. Restarts melody and vibration from the
	 * beginning.
	 */
	public int replay(int vibrationDelay) {
		if (!mInitFlag) {
			Log.e(LTAG, "replay(): not initialized");
			return -1;
		}
		if (!mPlayFlag) {
			Log.e(LTAG, "replay(): already stopped");
			return -2;
		}
		if (mRingtoneType != RingtoneManager.TYPE_NOTIFICATION) {
			Log.e(LTAG, "replay(): invalid ringtype type");
			return -3;
		}
		// Like play(), silent mode keeps melody and vibration off unless it is ignored.
		if (mSavedRingerMode == AudioManager.RINGER_MODE_SILENT && !mIgnoreSilentMode) {
			return 0;
		}
		if (mMelodyFlag && mRingtone != null) {
			mRingtone.stop();
			mRingtone.play();
		}
		if (mVibrateFlag) {
			mVibrate.stop(mContext);
			mVibrate.start(mContext, mVibrate.TYPE_NOTIFICATION, vibrationDelay);
		}
		return 0;
	}
	
	public boolean stop() {
		if (!mInitFlag) {
			Log.e(LTAG, "stop(): not initialized");
			return false;
		}
		if (!mPlayFlag) {
			Log.e(LTAG, "stop(): already stopped");
			return false;
		}
		// Uses the same condition as play(), so only what play() started is undone.
		if (mSavedRingerMode != AudioManager.RINGER_MODE_SILENT || mIgnoreSilentMode) {
			if (mMelodyFlag) {
				if (mRingtone == null) {
					Log.e(LTAG, "stop(RINGER_MODE_NORMAL): mRingtone is null");
				}
				else {
					mRingtone.stop();
					// Removing the replay loop matters, since otherwise it would restart the
					// melody within a second after stopping.
					mAutoReplayQueue.removeCallbacksAndMessages(null);
				}
			}
			if (mVibrateFlag) {
				mVibrate.stop(mContext);
			}
			if (mFlashFlag) {
				mNewFlash.stop();
			}
			// Vibration alone also changes the ringer mode, so this runs whatever was played.
			restoreVolume();
		}
		// The notification is posted again rather than removed; only destroy() removes it.
		startNotification();
		// Cleared last, which lets play() be called again.
		mPlayFlag = false;
		return true;
	}
	
	/**
	 * Returns the ring volume to use. With max 7, saved 3, 20% increase and 80% max: 1 step
	 * (7*0.2+0.5 = 1.9) plus 3 gives 4, below the cap of 6 (7*0.8+0.5 = 6.1). TYPE_NOTIFICATION
	 * uses the max percent as the increase, and a 0% increase leaves the volume untouched.
	 */
	private int setVolume(int nIncreasePercent, int nMaxPercent) {
		
		if (mRingtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			nIncreasePercent = nMaxPercent;
		}
		
		if (nIncreasePercent == 0) {
			return mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
		}
		
		// Adding 0.5 before the int cast rounds to the nearest step. With max 7 and a 5% increase,
		// 0.35 + 0.5 = 0.85 gives 0, so the saved volume is not added and the ring stream is set
		// to 0 when it was not already 0.
		int volume = (int)(mRingtoneMaxVolume * (nIncreasePercent / 100.) + 0.5);
		
		int max_volume = (int)(mRingtoneMaxVolume * (nMaxPercent / 100.) + 0.5);
		if (volume > 0) {
			volume += mSavedRingtoneVolume;
		}
		if (volume > max_volume) {
			volume = max_volume;
		}
		// Caps a max percent above 100; for example, 150% of 7 gives 11, which is cut to 7.
		if (volume > mRingtoneMaxVolume) {
			volume = mRingtoneMaxVolume;
		}
		if (mSavedRingtoneVolume != volume) {
			Log.d(LTAG, "set(): nIncreasePercent = " + nIncreasePercent + "% mSavedRingtoneVolume = " + mSavedRingtoneVolume + " mRingtoneMaxVolume = " + mRingtoneMaxVolume + " volume = " + volume);
			mAudioManager.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
		}
		return volume;
	}

	private void restoreVolume() {
		// Each value is written only when it differs from the current one.
		if (mSavedRingtoneVolume != mAudioManager.getStreamVolume(AudioManager.STREAM_RING)) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mSavedRingtoneVolume, 0);
		}
		if (mSavedRingerMode != mAudioManager.getRingerMode()) {
			mAudioManager.setRingerMode(mSavedRingerMode);					
		}
	}
}
