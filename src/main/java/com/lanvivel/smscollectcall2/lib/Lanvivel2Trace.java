/*
 * Keeps a text trace log in a private SharedPreferences file under a single key. init() replaces
 * the log with one timestamped line. add() appends lines until the stored text exceeds 30,000
 * characters, after which further adds are dropped. Each call also writes to logcat, and the
 * preferences are opened on first use with whichever context is passed.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Lanvivel2Trace {
	private final String TRACE_FILE_NAME = "TraceFile";
	private final String KEY = "data";
	private final String DEFAULT_VALUE = "";
	private final int MAX_BUFFER_LEN = 30 * 1000;
	
	private SharedPreferences mPrefs = null;
	
    /**
     * The timestamp has month, day and time but no year, and English is fixed so digits do not
     * vary with the device locale.
     */
    private String getDate() {
    	Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("[MM-dd HH:mm:ss]", Locale.ENGLISH);
        return sdf.format(today);
    }
	private String getString(String defaultValue) {
		return mPrefs.getString(KEY, defaultValue);
	}
	private void putString(String value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(KEY, value); // value can be "".
		// commit() writes synchronously before returning, so the log is stored by the time init or
		// add returns.
		editor.commit();
	}

	private void initialize_internal(Context context){
		if (mPrefs != null)
			return;
		mPrefs = context.getSharedPreferences(TRACE_FILE_NAME, Context.MODE_PRIVATE);
	}
	public void init(Context context, String tag, String text) {
		initialize_internal(context);
		Log.d("Trace.init:" + tag, text);
		String savedText = getDate() +" "+ tag+" "+text;
		putString(savedText);
	}
	
	public void add(Context context, String tag, String text) {
		initialize_internal(context);
		Log.d("Trace.add:" + tag, text);
		String savedText = getString(DEFAULT_VALUE);
		if (savedText.length() > MAX_BUFFER_LEN) { // buffer full: nothing more is added.
			return;
		} else {
			savedText += "\n"+getDate() +" "+ tag+" "+text;
			// The line that crosses the limit is still saved, followed by a marker. For example,
			// 29,990 stored characters plus a 40-character line gives 30,030, so the marker is
			// added and the next add returns early.
			if (savedText.length() > MAX_BUFFER_LEN) {
				savedText += "\ntruncated ..............";
				
			}
			putString(savedText);
		}
	}
	public String get(Context context) {
		initialize_internal(context);
		return getString(DEFAULT_VALUE);
	}
}
