/*
 * Groups stateless helpers used across the app. They cover finding launcher activities and intent
 * handlers, plain and image toasts, vibration, dp/pixel conversion and screen-width view sizing.
 * They also open system screens such as the store page, SMS composer, messaging app, call log,
 * ringtone picker and contact picker. Other helpers start the app's own activities and services
 * with optional "action", "param1" and "param2" extras, and strip separators from phone numbers.
 * The only field is a log tag, so calls share no state.
 */
package com.lanvivel.smscollectcall2.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class Lanvivel2Util {
    final private String TAG = "Deowave2Util";

    /**
     * Resolves the package's MAIN/LAUNCHER activity and returns the first match, or null if there
     * is none. As a result, isInstalledApplication reports false for packages without a launcher
     * entry.
     */
    public ActivityInfo getActivityInfo(PackageManager pm, String packageName) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);

		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
		if (resolveInfoList != null && resolveInfoList.size() > 0) {
			return resolveInfoList.get(0).activityInfo;
		} else {
			return null;
		}
	}

	public boolean isInstalledApplication(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		ActivityInfo activityInfo = getActivityInfo(pm, packageName);

		return (activityInfo != null);
	}

    /**
     * The offset argument is used as the Gravity value, e.g. Gravity.CENTER; the x and y offsets
     * are always zero.
     */
    public void Toast(Context context, String text, int duration, int offset) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(offset, 0, 0); // Gravity.CENTER, ...
        toast.show();
    }

	/**
	 * Builds a custom toast view: a dark rounded box with a 1dp border, an optional 24x24dp icon
	 * and white text. An imageResourceId of zero or less means no icon, and the text then gets 3dp
	 * padding on both sides instead of 5dp on the icon side.
	 */
	public void ImageToast(Context context, String text, int duration, int offset, int imageResourceId) {
		int px1 = (int)dp2px(context, 1);
		int px3 = (int)dp2px(context, 3);
		int px5 = (int)dp2px(context, 5);
		int px24 = (int)dp2px(context, 24);

		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.parseColor("#1D2E3C"));
		// The corner radius is 5 raw pixels and is not scaled by density.
		drawable.setCornerRadius(5);
		drawable.setStroke(px1, Color.parseColor("#3F4C58"));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundDrawable(drawable);
		layout.setPadding(px3, px3, px3, px3);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		if (imageResourceId > 0) {
			ImageView image = new ImageView(context);
			image.setImageResource(imageResourceId);
			layout.addView(image, px24, px24); // linear width, height must set.
		}
		TextView message = new TextView(context);
		message.setText(text);
		message.setTextColor(Color.WHITE);
		if (imageResourceId > 0)
			message.setPadding(px5, 0, px3, 0);
		else
			message.setPadding(px3, 0, px3, 0);
		layout.addView(message);

		Toast toast = Toast.makeText(context, text, duration);
		// setView replaces the default toast view, so the text appears through the custom TextView
		// built above.
		toast.setView(layout);
		toast.setGravity(offset, 0, 0); // Gravity.CENTER, ...
		toast.show();
	}

	public void touchVibration(Context context){
		Vibrator localVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		localVibrator.vibrate(50L);
	}
	public void vibrate(Context context, long milliseconds){
		Vibrator localVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		localVibrator.vibrate(milliseconds);
	}

	/**
	 * Divides by display density; e.g. 30px at density 3.0 is 10dp, and dp2px below multiplies
	 * back to 30px.
	 */
	public float px2dp(Context c, float pixels) {
		float scale = c.getResources().getDisplayMetrics().density;
	    return pixels / scale;
	}
	public float dp2px(Context c, float dp) {
		float scale = c.getResources().getDisplayMetrics().density;
	    return dp * scale;
	}
	
	/**
	 * Compares the full locale, language and country, so Korean with any other country gives
	 * false.
	 */
	public boolean localeEqualsKorea(Context c) {
		return c.getResources().getConfiguration().locale.equals(Locale.KOREA);
	}
	
	/**
	 * Sets the width to the full screen width and scales the height by numHeight/numWidth; e.g.
	 * 1080px at 16:9 gives 1080*9/16 = 607px. The view must already have layout params.
	 */
	public void adjustImageViewToDefaultDisplay(Activity act, ImageView imageView, float numWidth, float numHeight) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics); // Display.getMetrics() : deprecated
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = screenWidth;
		params.height = (int)(screenWidth * (numHeight/numWidth));
		imageView.setLayoutParams(params);
	}

	/**
	 * Widens the layout by dpWidthGap converted to pixels, but the height still comes from the
	 * plain screen width. For example, 1080px with a 10dp gap at density 3.0 and a 4:3 ratio gives
	 * width 1110 and height 810.
	 */
	public void adjustFrameLayoutToDefaultDisplay(Activity act, FrameLayout frameLayout, float numWidth, float numHeight, int dpWidthGap) {
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics); // Display.getMetrics() : deprecated
		int screenWidth = metrics.widthPixels;
		float density = act.getResources().getDisplayMetrics().density;
		int pxWidthGap = (int)(dpWidthGap*density);
		
		ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
		params.width = screenWidth + pxWidthGap;
		params.height = (int)(screenWidth * (numHeight/numWidth));
		frameLayout.setLayoutParams(params);
	}
	
	/**
	 * Only the read-write MEDIA_MOUNTED state counts; a read-only mount returns false.
	 */
	public boolean isSDCardMounted(){
		String ext = Environment.getExternalStorageState();
		if ( ext.equals(Environment.MEDIA_MOUNTED) )
			return true;
		return false;
	}
	
	/**
	 * Returns {width, height} of the default display in pixels.
	 */
	public int[] getDefaultDisplaySize(Activity act){
		int nWidth = 0, nHeight = 0;

		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics); // Display.getMetrics() : deprecated
		nWidth = metrics.widthPixels;
		nHeight = metrics.heightPixels;
		
		int[] nResult = {nWidth, nHeight};
		return nResult;
	}

	/**
	 * Writes inString only while the stored value equals defaultValue, whether the key is missing
	 * or holds that value, and then returns it. Once another value is stored, that value is
	 * returned and inString is ignored, so the first non-default write sticks.
	 */
	public String setSharedPreferences(SharedPreferences prefs, String key, String defaultValue, String inString) {
		String savedText = prefs.getString(key, defaultValue);
		if (savedText.equals(defaultValue)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, inString); // inString can be "".
			editor.commit();
			return inString;
		} else
			return savedText;
	}

	public String getTag(Context context) {
		return context.getClass().getSimpleName();
	}
	public String getTag(BroadcastReceiver br) {
		return br.getClass().getSimpleName();
	}

	/**
	 * Inflated with no parent, so the root's layout params in the resource apply only once the
	 * view is placed in a container.
	 */
	public View getDialogView(Context context, int resId){
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(resId,  null);
	}
	
	/**
	 * Korean labels are used only when localeEqualsKorea matches exactly; every other locale gets
	 * ON/OFF.
	 */
	public String bool2OnOff(Context context, boolean flag) {
		String on, off;
		if ( localeEqualsKorea(context) ) {
			off = "\uAEBC\uC9D0"; // 꺼짐
			on = "\uCF1C\uC9D0"; // 켜짐
		} else {
			off = "OFF";
			on = "ON";
		}
		
		if ( flag )
			return on;
		else
			return off;
	}

    /**
     * Opens the store page URL. When forMarket is set and the Play Store package appears in the
     * semicolon-joined handler list, found by a substring check, the intent is pinned to it so no
     * app chooser appears.
     */
    public void openAppStore(Context context, String packageName, boolean forMarket) {
        String marketURI = String.format(Locale.ENGLISH, "http://market.android.com/details?id=%s", packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURI));
        String packageName2 = "com.android.vending";
        if (forMarket && getPackageNames(context, intent).contains(packageName2)) {
            intent.setPackage(packageName2);
        }
        context.startActivity(intent);
    }
	
	/**
	 * Opens an SMS composer addressed to to_phoneNumber. The body is the default text followed
	 * directly by the store link, with no separator added, and a null text counts as empty. It
	 * returns false only when starting the activity throws.
	 */
	public boolean tellFriendBySMS(Context context, String to_packageName, String to_phoneNumber, String smsDefaultText) {
		if ( smsDefaultText == null )
			smsDefaultText = "";
		String msg = smsDefaultText + String.format(Locale.ENGLISH, "Google Play market://details?id=%s", to_packageName);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to_phoneNumber));
		intent.putExtra("sms_body", msg);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

    public void openXmsBox(Context context) {
        Log.d(TAG, "openXmsBox(): SDK_INT=" + Build.VERSION.SDK_INT);
        boolean match = false;
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK lets this be launched from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 23 on, the APP_MESSAGING category is tried first. The mms-sms type is used only
        // if nothing resolves, and the APP_MESSAGING category is dropped in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23 == Build.VERSION_CODES.M
            intent.addCategory("android.intent.category.APP_MESSAGING");
            if (intent.resolveActivity(packageManager) != null) {
                match = true;
            }
        }
        if (!match) {
            // fall back to the mms-sms content type.
            intent.removeCategory("android.intent.category.APP_MESSAGING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("vnd.android-dir/mms-sms");
        }
        context.startActivity(intent);
    }

	/**
	 * An empty packageName leaves the choice of call log app to the system; any other value pins
	 * the intent to that package.
	 */
	public void openCallLog(Context context, String packageName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setType("vnd.android.cursor.dir/calls");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if ( packageName.equals("") == false )
			intent.setPackage(packageName);
		context.startActivity(intent);
	}
	
	public String getRealPathFromUri(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Only the first row is read. With no row or no data column the result is null.
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		String result = null;
		int column = cursor.getColumnIndex(proj[0]);
		if (cursor.moveToFirst() && column >= 0) {
			result = cursor.getString(column);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Opens the system ringtone picker with the silent entry hidden and the default entry shown
	 * only when isSettingExisting is true. existingUri is preselected, and the choice comes back
	 * in onActivityResult under requestCode.
	 */
	public void startActivityForResultPickRingtone(Activity activity, int requestCode,
												   String title,
												   int ringtoneType,
												   boolean isSettingExisting,
												   String existingUri) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, isSettingExisting);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
		Uri uri = Uri.parse(existingUri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Joins the package names of all matching activities with ";" in query order, e.g. "a.b;c.d".
	 * The result is "" when nothing matches.
	 */
	public String getPackageNames(Context context, Intent intent) {
		String packageNames = "";
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0); // 0 : get partial info.
		for (int ii = 0; ii < resolveInfos.size(); ii++) {
			ResolveInfo resolveInfo = resolveInfos.get(ii);
			String resolvePackageName = resolveInfo.activityInfo.applicationInfo.packageName;
			Log.d(TAG, "Util.getPackageNames(): packageName="+resolvePackageName);
			if (packageNames.equals(""))
				packageNames = resolvePackageName;
			else
				packageNames = packageNames + ";" +resolvePackageName;
		}
		return packageNames;
	}

	/**
	 * Returns the package of the first entry the query yields, or "" when no activity matches.
	 */
	public String getDefaultPackageName(Context context, Intent intent) {
		String defaultPackageName = "";
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0); // 0 : get partial info.
		if ( resolveInfos.size() > 0 ) {
			ResolveInfo resolveInfo = resolveInfos.get(0);
			defaultPackageName = resolveInfo.activityInfo.applicationInfo.packageName;
			Log.d(TAG, "Util.getDefaultPackageName(): packageName="+defaultPackageName);
		}
		return defaultPackageName;
	}
	
	/**
	 * Each extra is added only when non-null, so the receiver can tell an absent value from an
	 * empty one. SINGLE_TOP reuses an instance already on top, and NEW_TASK allows calls from
	 * non-activity contexts.
	 */
	public void startActivity(Context context, Class<?> cls, String action, String param1, String param2) {
		Intent intent = new Intent(context, cls);
		if (action != null)
			intent.putExtra("action", action);
		if (param1 != null)
			intent.putExtra("param1", param1);
		if (param2 != null)
			intent.putExtra("param2", param2);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent); // AndroidRuntimeException : Calling startActivity() from outside of an Activity  context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?
	}
	
	/**
	 * Uses the same extras as startActivity. From API 26, startForegroundService requires the
	 * service to call startForeground soon after it starts. The returned intent can later be
	 * passed to stopService.
	 */
	public Intent startForegroundService(Context context, Class<?> cls, String action, String param1, String param2) {
		Intent intent = new Intent(context, cls);
		if (action != null)
			intent.putExtra("action", action);
		if (param1 != null)
			intent.putExtra("param1", param1);
		if (param2 != null)
			intent.putExtra("param2", param2);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(intent);
		else
			context.startService(intent);
		return intent;
	}
	
	/**
	 * Opens a picker for contact phone entries; the picked item comes back in onActivityResult
	 * under requestCode.
	 */
	public void startActivityForResultContacts(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Drops parentheses, spaces, hyphens, dots and slashes one character at a time, keeping
	 * everything else such as "+". For example, "(555) 123-4567" becomes "5551234567".
	 */
	public String getNumberFromPhoneNumber(String phoneNumber) {
        int len = phoneNumber.length();
        
        String remove_characters = "() -./";
        String number;
        String number_onechar;
        number = "";
        for (int ii=0; ii< len; ii=ii+1) {
            number_onechar = phoneNumber.substring(ii, ii+1);
            if ( remove_characters.contains(number_onechar) == false )
                number += number_onechar;
        }
		return number;
    }
}
