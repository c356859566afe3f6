/*
 * Places phone calls, ends the active call, reads the call log and tidies number strings.
 * startCall builds an ACTION_CALL intent and starts it with the first candidate handler package
 * that resolves. endCall reaches the hidden telephony interface through reflection. The call-log
 * readers all go through openCallLog, whose cursor is sorted newest first and read by fixed column
 * positions (0 number, 1 type, 2 cached name, 3 date), so reordering its projection breaks every
 * reader. Each reader closes the cursor it opened.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Lanvivel2Phone
{
	final String TAG = "Deowave2Phone";

	public boolean isAvailableCALL(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		Uri uri = Uri.parse("tel:");
		List<ResolveInfo> arResolveInfo = packageManager.queryIntentActivities(new Intent(Intent.ACTION_CALL, uri), 0);
		ArrayList<ActivityInfo> arActivities = new ArrayList<ActivityInfo>();
		int len = arResolveInfo.size();
		String strPackageName = "";
		// Only the last resolved entry's package name survives the loop; with no matching activity
		// it stays "" and the method returns false.
		for(int i=0; i < len; i++)
		{
			ResolveInfo info = arResolveInfo.get(i);
			strPackageName = info.activityInfo.applicationInfo.packageName;
			arActivities.add(info.activityInfo);
		}
		if(strPackageName != null && !strPackageName.equals(""))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 전화걸기를 시도한다
	 * @param defaultPackageName 맨처음 전화걸기를 시도할 패키지명으로서  "" 또는 "com.android.server.telecom" 를 넣을수 있다
	 */
	public void startCall(Context context, String strPhoneNumber, String defaultPackageName)
	{
		// defaultPackageName must not be null, because equals() is called on it. Candidates are
		// tried in order: the caller's package, then telecom, then the phone app. Each setPackage
		// replaces the one before, and once one resolves the later steps are skipped, so it is
		// kept. If none resolves, the package is cleared and the system picks the app.
		boolean isSuccess = false;
		Log.d(TAG, "startCall(): SDK_INT=" + Build.VERSION.SDK_INT + ", defaultPackageName='" + defaultPackageName + "'");

		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + strPhoneNumber));
		// The context may not be an Activity, and starting an activity from a non-Activity context
		// without FLAG_ACTIVITY_NEW_TASK throws.
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PackageManager packageManager = context.getPackageManager();

		if(!isSuccess && defaultPackageName.equals("") == false)
		{
			callIntent.setPackage(defaultPackageName);
			// resolveActivity returns null when the package set on the intent has no activity for
			// ACTION_CALL with tel: data.
			if(callIntent.resolveActivity(packageManager) != null)
			{
				isSuccess = true;
			}
		}

		if(!isSuccess)
		{
			callIntent.setPackage("com.android.server.telecom");
			if(callIntent.resolveActivity(packageManager) != null)
			{
				isSuccess = true;
			}
		}

		if(!isSuccess)
		{
			callIntent.setPackage("com.android.phone");
			if(callIntent.resolveActivity(packageManager) != null)
			{
				isSuccess = true;
			}
		}

		if(!isSuccess)
		{
			callIntent.setPackage(null);
		}
		Log.d(TAG, "startCall(): final intent=" + callIntent);
		// ACTION_CALL needs the CALL_PHONE permission. Neither the SecurityException nor
		// ActivityNotFoundException is caught here, so both reach the caller.
		context.startActivity(callIntent);
	}

	public void endCall(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			// Looks up the private getITelephony method on the runtime class of the
			// TelephonyManager, makes it accessible and calls endCall on the interface it returns.
			// Any failure is only printed, so the caller gets no signal that the call was not
			// ended.
			Class<?>	cClass = Class.forName(tm.getClass().getName());
			Method	m = cClass.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony)m.invoke(tm);
			ITelephony.class.getMethod("endCall").invoke(telephonyService);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The caller owns the returned cursor and must close it; it can be null. The DATE DESC order
	 * puts the most recent call in the first row.
	 */
	public Cursor openCallLog(Context context)
	{
		Uri    CONTENT_URI = CallLog.Calls.CONTENT_URI;
		String[] CONTENT_PROJECTION = {
				CallLog.Calls.NUMBER,			// 0
				CallLog.Calls.TYPE,				// 1
				CallLog.Calls.CACHED_NAME,		// 2
				CallLog.Calls.DATE,				// 3
				CallLog.Calls.DURATION,			// 4
		};
		String CONTENT_SORTORDER = CallLog.Calls.DATE + " DESC";
		ContentResolver cr = context.getContentResolver();
		return cr.query(CONTENT_URI, CONTENT_PROJECTION, null, null, CONTENT_SORTORDER);
	}

	/**
	 * Returns the TYPE of the newest log row as a string, or "" when the query returns null or the
	 * log is empty.
	 */
	public String getLastCallLogType(Context context)
	{
		String strLastCallLogType = "";
		Cursor cursor = openCallLog(context);
		if(cursor != null)
		{
			if(cursor.getCount() > 0 && cursor.moveToFirst())
			{
				String name = cursor.getString(2);
				if(name != null)
				{
					if(!name.equals(""))
					{
						try
						{
							new String(name.getBytes(), "utf-8");
						}
						catch(UnsupportedEncodingException uee)
						{
							uee.printStackTrace();
						}
					}
				}
				strLastCallLogType = cursor.getString(1);
			}
			cursor.close();
		}
		return strLastCallLogType;
	}

	/**
	 * Returns the DATE of the newest row in milliseconds since the epoch, or 0 when there is no
	 * row.
	 */
	public long getLastCallLogTime(Context context)
	{
		long lCallLogTime = 0;
		Cursor cursor = openCallLog(context);
		if(cursor != null)
		{
			if(cursor.getCount() > 0 && cursor.moveToFirst())
			{
				String name = cursor.getString(2);
				if(name != null)
				{
					if(!name.equals(""))
					{
						try
						{
							new String(name.getBytes(), "utf-8");
						}
						catch(UnsupportedEncodingException uee)
						{
							uee.printStackTrace();
						}
					}
				}
				lCallLogTime = cursor.getLong(3);
			}
			cursor.close();
		}
		return lCallLogTime;
	}


	/**
	 * Returns [missed count, newest call time]. If the newest row is not missed, the count stays
	 * 0. Otherwise rows are walked newest first until one is not newer than lPrevCallLogTime, and
	 * missed rows are counted. Example with prev=1000 and rows (type,time)
	 * (3,1500),(1,1400),(3,1200),(3,900): the result is [2,1500]. The type-1 row is skipped
	 * without stopping the walk, and 900 ends it.
	 */
	public long[] getMissedCallLogCount(Context context, long lPrevCallLogTime)
	{
		long[] arCallLog = new long[2];
		arCallLog[0] = 0;
		arCallLog[1] = 0;

		Cursor cursor = openCallLog(context);
		if(cursor != null)
		{
			int cnt = cursor.getCount();
			if(cnt > 0 && cursor.moveToFirst())
			{
				for(int i=0; i < cnt; i++)
				{
					String name = cursor.getString(2);
					if(name != null)
					{
						if(!name.equals(""))
						{
							try
							{
								new String(name.getBytes(), "utf-8");
							}
							catch(UnsupportedEncodingException uee)
							{
								uee.printStackTrace();
							}
						}
					}
					String strType        = cursor.getString(1);
					long   lTime          = cursor.getLong(3);

					if(i == 0)
					{
						arCallLog[1] = lTime;	// 최종통화로그 시간(부재중이든 여부와 상관없이)

						// Type "3" is CallLog.Calls.MISSED_TYPE.
						if(!strType.equals("3"))	// !MISSED_TYPE
						{
							Log.e(TAG, "getMissedCallLogCount(): lastCallLogType is not missed call !!");
							break;
						}
					}

					if(lTime <= lPrevCallLogTime)	// 이전통화로그 시간 이후부터만 카운트
					{
						break;
					}

					if(strType.equals("3"))	// MISSED_TYPE
					{
						arCallLog[0]++;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return arCallLog;
	}


	// 최종 통화로그 1건만 검색한다
	public long[] getMissedCallLogCountOne(Context context, long lPrevCallLogTime)
	{
		// Returns [missed count, newest time, rows examined]; only the newest row is read. Example
		// with prev=1000: a newest row (3,1500) gives [1,1500,1], and (3,900) gives [0,900,1]. An
		// empty log gives [0,0,0].
		long[] arCallLog = new long[3];
		arCallLog[0] = 0;
		arCallLog[1] = 0;
		arCallLog[2] = 0;

		Cursor cursor = openCallLog(context);
		if(cursor != null)
		{
			if(cursor.getCount() > 0 && cursor.moveToFirst())
			{
				for(int i=0; i < 1; i++)
				{
					arCallLog[2]++;

					String name = cursor.getString(2);
					if(name != null)
					{
						if(!name.equals(""))
						{
							try
							{
								new String(name.getBytes(), "utf-8");
							}
							catch(UnsupportedEncodingException uee)
							{
								uee.printStackTrace();
							}
						}
					}
					String strType        = cursor.getString(1);
					long   lTime          = cursor.getLong(3);

					// On the single pass [1] is still 0, so the newest time is recorded even when
					// it is not newer than lPrevCallLogTime.
					if(arCallLog[1] == 0)
					{
						arCallLog[1] = lTime;	// 최종통화로그 시간(부재중이든 여부와 상관없이)
					}

					if(lTime <= lPrevCallLogTime)	// 이전통화로그 시간 이후부터만 카운트
					{
						break;
					}

					if(strType.equals("3"))	// MISSED_TYPE
					{
						arCallLog[0]++;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return arCallLog;
	}

	// 입력된 원문의 전화번호 문자열중 '(', ')','-', ' ' 문자등을 모두 제거해서 플레인 형태의 전화번호문자열을 리턴한다
	public String getPlainNumberFormat(String strMixedPhoneNumber)
	{
		String strPlainPhoneNumber = "";
		// Only '(', ')', '-', space and newline are dropped; '+', dots and tabs stay. Example:
		// "(02) 123-4567" becomes "021234567". A null argument throws.
		for(int i=0; i < strMixedPhoneNumber.length(); i++)
		{
			String strToken = strMixedPhoneNumber.substring(i, i + 1);
			if(strToken.equals("(") == true || strToken.equals(")") == true || strToken.equals("-") == true || strToken.equals(" ") == true || strToken.equals("\n") == true)
			{
				continue;
			}
			strPlainPhoneNumber += strToken;
		}
		return strPlainPhoneNumber;
	}

	/**
	 * 내 핸드폰번호를 알아낸다
	 */
	public String getMyPhoneNumber(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// May return null or an empty string when the SIM does not hold the number.
		return tm.getLine1Number();
	}
}
