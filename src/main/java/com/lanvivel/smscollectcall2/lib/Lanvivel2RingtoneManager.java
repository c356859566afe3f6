package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class Lanvivel2RingtoneManager
{
	private AudioManager mAudioManager      = null;
	private Ringtone     mRingtone          = null;
	private int          mRingtoneMaxVolume = 0;
	private int          mRingtoneSaveVolume= -1;
	private boolean      mPlayFlag          = false;

	public Lanvivel2RingtoneManager() { }

	public Lanvivel2RingtoneManager(Context context)
	{
		internal_initialize(context);
	}

	void internal_initialize(Context context)
	{
		mAudioManager       = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mRingtone           = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		mRingtoneMaxVolume  = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	}

	/**
	 * @param nRatioVolume 0 이면 지금 설정된 볼륨상태대로 재생된다
	 * @param strName NULL 이면 시스템에 설정된 사운드이고, 아니면 해당 파일경로로 설정된 녀석이다 ex) /system/media/audio/notifications/Argon.mp3
	 * @return 0 성공 그 외 실패
	 */
	public int play(Context context, int nRatioVolume, String strName)
	{
		// Returns -1 without replaying while an earlier play() has not been stopped. A non-null
		// strName replaces the ringtone for later plays too.
		int  retval = -1;
		if(mAudioManager == null)
		{
			internal_initialize(context);
		}

		if(mPlayFlag)
		{
			return retval;	// execute 2times or more nevertheless
		}
		mPlayFlag = true;

		// A volume is saved only if none is pending. After stop(false), the first saved level is
		// kept until a restoring stop().
		saveRingtoneVolume();

		if(nRatioVolume > 0)
		{
			setVolume(context, nRatioVolume);	// 최대값의 몇%에 해당하는 볼륨값을 설정
		}

		if(strName != null)
		{
			mRingtone = RingtoneManager.getRingtone(context, Uri.parse(strName));
		}
		if(mRingtone != null)
		{
			mRingtone.play();
		}
		return 0;
	}

	public int stop(Context context, boolean bRestoreVolumeFlag)
	{
		int  retval = -1;
		if(mAudioManager == null)
		{
			internal_initialize(context);
		}

		if(!mPlayFlag)
		{
			return retval;
		}
		mPlayFlag = false;

		if(mRingtone != null)
		{
			mRingtone.stop();
		}

		if(bRestoreVolumeFlag == true)
		{
			restoreRingtoneVolume();
		}
		return 0;
	}

	/**
	 * 최대 벨볼륨값에서 ratio 비율만큼 계산해서 현재 벨음량을 수정시킨다 (stop() 에 의해서 원래대로 회복됨)
	 */
	public int setVolume(Context context, int nRatioVolume/*0 - 100*/)
	{
		// Calling this directly does not save the old volume; stop() restores only what play()
		// saved.
		if(mAudioManager == null)
		{
			internal_initialize(context);
		}

		double lfRatioVolume   = nRatioVolume/100.0;
		// Rounds to the nearest step: max 7 at 50 gives 3.5 + 0.5 = 4. Flags 0 shows no volume UI.
		int    nSetterVolume   = (int)((mRingtoneMaxVolume * lfRatioVolume) + 0.5);
		mAudioManager.setStreamVolume(AudioManager.STREAM_RING, nSetterVolume, 0);
		return nSetterVolume;
	}

	/*------------------------------------------------------------
		Lanvivel2RingtoneManager 객체가 현재 재생여부상태를 나타낸다
	 ------------------------------------------------------------*/
	public boolean isPlaying(Context context)
	{
		if(mAudioManager == null)
		{
			internal_initialize(context);
		}
		return mPlayFlag;
	}

	private void saveRingtoneVolume()
	{
		if(mRingtoneSaveVolume != -1)
		{
			return; //np dup
		}
		mRingtoneSaveVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);	// 현재 볼륨을 저장해둔다
	}

	private void restoreRingtoneVolume()
	{
		if(mRingtoneSaveVolume == -1)
		{
			return;	// np dup
		}

		mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mRingtoneSaveVolume, 0);
		mRingtoneSaveVolume = -1;
	}
}
