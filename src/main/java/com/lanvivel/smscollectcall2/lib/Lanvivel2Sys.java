/*
 * Answers one-off device questions through Android system services: screen power and lock state,
 * the screen-off timeout setting, sensor presence, the UI language, ringtone choice, call state
 * and headset outputs. Each method takes a Context, fetches the service it needs on every call,
 * and keeps no state beyond the log tag.
 */
package com.lanvivel.smscollectcall2.lib;

import android.app.KeyguardManager;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class Lanvivel2Sys {

  final String TAG = "Lanvivel2Sys";

  public boolean isScreenOn(Context context) {
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    return pm.isScreenOn();
  }

  public boolean isScreenLocked(Context context) {
    KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    return myKM.inKeyguardRestrictedInputMode();
  }

  public int getScreenOffTimeout(Context context) {
    // Returns -1 when the system setting cannot be read; otherwise the value is the timeout in
    // milliseconds.
    int timeout = Settings.System.getInt(context.getContentResolver(),
        Settings.System.SCREEN_OFF_TIMEOUT, -1);
    return timeout;
  }

  public boolean isSensorAvailable(Context context, int type) {
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    List<Sensor> arSensor = sensorManager.getSensorList(type);
    // True when at least one sensor of the given type exists; the list is logged at error level on
    // every call.
    Log.e(TAG, "isSensorAvailable(): type=" + type + ", arSensor.size=" + arSensor.size() + ", arSensor=" + arSensor);
    return arSensor.size() > 0;
  }

  public String getLanguage(Context context) {
    Locale systemLocale = context.getResources().getConfiguration().locale;
    String strLanguage = systemLocale.getLanguage();
    return strLanguage;
  }

  public Uri getRingtoneUri(Context context, int ringtoneId) {
    Uri ringtoneUri;
    Uri resultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    Log.d(TAG, "getRingtoneUri(): resultUri=" + resultUri);

    // Id 0 means the current default ringtone when one is set; otherwise the ringtone list is
    // walked from the position that the id picks.
    if (ringtoneId == 0 && resultUri != null) {
      return resultUri;
    }

    RingtoneManager ringMgr = new RingtoneManager(context);
    ringMgr.setType(RingtoneManager.TYPE_RINGTONE);
    Cursor ringCursor = ringMgr.getCursor();
    // Without a cursor, the default URI is returned, and it may be null.
    if (ringCursor == null)
      return resultUri;

    int ringCount = ringCursor.getCount();
    if(ringCount > 0 && ringCursor.moveToFirst()) {
      // Skips ringtoneId-1 rows, so id 3 skips two rows and lands on the third. Id 0 or 1 stays on
      // the first row, and an id past the end stays on the last row.
      int maxidx = Math.min(ringCount - 1, (ringtoneId == 0) ? 0 : ringtoneId-1);
      for (int idx = 0; idx < maxidx; idx++){
        ringCursor.moveToNext();
      }

      do {
        String ringtoneName;
        long ringtoneRowId;

        ringtoneRowId = ringCursor.getLong(RingtoneManager.ID_COLUMN_INDEX );
        // Builds each entry's content URI by appending the row id to the base URI column.
        ringtoneUri = Uri.parse(ringCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + ringtoneRowId);
        ringtoneName = ringCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        Log.d(TAG, "getRingtoneUri(): ringtoneUri.toString()=" + ringtoneUri.toString() + ", title=" + ringtoneName );

        // Passes over the entry equal to the current default so the result differs from it;
        // continue still advances, because the loop condition calls moveToNext.
        if (resultUri != null && resultUri.toString().equals(ringtoneUri.toString()))
          continue;
        else {
          ringCursor.close();
          return ringtoneUri;
        }
      } while (ringCursor.moveToNext());
    }
    // Reached when the list is empty or the walk ran past the end while matching the default; the
    // default URI, possibly null, is then returned.
    ringCursor.close();
    return resultUri;
  }

  public boolean isPhoneIdle(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    int callState = telephonyManager.getCallState();

    // CALL_STATE_IDLE means no call is ringing, active or on hold.
    return callState == TelephonyManager.CALL_STATE_IDLE;
  }

  public boolean isPhoneRinging(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    int callState = telephonyManager.getCallState();

    return callState == TelephonyManager.CALL_STATE_RINGING;
  }

  public boolean isHeadsetConnected(Context context) {
    AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    boolean hasHeadset = false;   // wired or Bluetooth headset output device

    for (AudioDeviceInfo device : audioDevices){
      // Only wired headset, wired headphones, Bluetooth SCO and Bluetooth A2DP outputs count;
      // speakers and other outputs leave the result false.
      switch (device.getType()) {
        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
          hasHeadset = true;
          break;
      }
    }

    return hasHeadset;
  }
}
