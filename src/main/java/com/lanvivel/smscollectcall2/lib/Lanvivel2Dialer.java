/*
 * Finds the activities that answer ACTION_CALL_BUTTON and picks dialer and call package names from
 * them. It stores in default SharedPreferences whether the SKT_T_DIALER_PACKAGE_NAME package was
 * present. initialize() must run first: until it sets pref_dialer_initialized_flag, both
 * getDefault...PackageName() methods return "". The caller supplies the key of the specific-dialer
 * flag and must pass the same key to every method.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

public class Lanvivel2Dialer {

    final String TAG = "Deowave2Dialer";

    final String SKT_T_DIALER_PACKAGE_NAME = "com.skt.prod.dialer";
    final String SKT_T_PHONE_PACKAGE_NAME = "com.skt.prod.phone";
    final String pref_dialer_initialized_flag = "pref_dialer_initialized_flag";
    /**
     * Set only when this instance's initialize() stored a true flag, and reported once by
     * firstFlag(), which clears it.
     */
    private boolean mFirstFlag = false;

    public void initialize(Context context, String pref_specific_dialer_flag){
        // Once the initialized flag is stored, later calls return at once, so the specific-dialer
        // flag is never detected again here.
        if (getBoolean(context, pref_dialer_initialized_flag, false) == true){
            return;
        }

        putBoolean(context, pref_dialer_initialized_flag, true);
        boolean result = SKTTDialerFlag(context);
        putBoolean(context, pref_specific_dialer_flag, result);
        if (result == true){
            mFirstFlag = true;
        }
    }

    public String getDefaultDialerPackageName(Context context, String pref_specific_dialer_flag)
    {
        if (getBoolean(context, pref_dialer_initialized_flag, false) == false){
            return "";
        }

        boolean specific_dialer_flag = getBoolean(context, pref_specific_dialer_flag, false);
        String result = "";
        String dialerNames;

        dialerNames = getDialerPackageNames(context);
        // Example: if the joined names are "a;" followed by SKT_T_DIALER_PACKAGE_NAME and the flag
        // is false, the result is "a", the package of the first resolved activity. With the flag
        // true, the result is SKT_T_DIALER_PACKAGE_NAME.
        if (dialerNames.contains(SKT_T_DIALER_PACKAGE_NAME)){
            if (specific_dialer_flag == true){
                result = SKT_T_DIALER_PACKAGE_NAME;
            }else{
                String[] allDialerName = dialerNames.split(";");
                result = allDialerName[0];
            }
        }else if (specific_dialer_flag == true){
            putBoolean(context, pref_specific_dialer_flag, false);
        }

        return result;
    }
    public boolean SKTTDialerFlag(Context context)
    {
        String dialerNames = getDialerPackageNames(context);
        boolean result = dialerNames.contains(SKT_T_DIALER_PACKAGE_NAME);
        Log.e(TAG, "SKTTDialerFlag(): result="+result);
        return result;
    }
    public boolean firstFlag(){
        boolean ret = mFirstFlag;
        mFirstFlag = false;
        return ret;
    }
    /**
     * Returns SKT_T_PHONE_PACKAGE_NAME only while the stored flag is true, without querying
     * installed apps. It therefore relies on getDefaultDialerPackageName() to clear the flag once
     * that dialer is gone.
     */
    public String getDefaultCallPackageName(Context context, String pref_specific_dialer_flag)
    {
        if (getBoolean(context, pref_dialer_initialized_flag, false) == false){
            return "";
        }

        boolean specific_dialer_flag = getBoolean(context, pref_specific_dialer_flag, false);
        String result = "";

        if (specific_dialer_flag == true){
            result = SKT_T_PHONE_PACKAGE_NAME;
        }

        return result;
    }

    /**
     * Joins the package names of every activity that resolves ACTION_CALL_BUTTON with ";", in
     * query order, and returns "" when none resolve. A package with several such activities
     * appears more than once.
     */
    private String getDialerPackageNames(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL_BUTTON);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> resolvedApps = context.getPackageManager().queryIntentActivities(intent, 0);

        String packageName;
        String total_dialerName = "";
        for (int i = 0; i < resolvedApps.size(); i++) {
            packageName = resolvedApps.get(i).activityInfo.applicationInfo.packageName;
            Log.d(TAG, "getDialerPackageNames(): packageName="+packageName);
            if (total_dialerName.equals("")){
                total_dialerName = packageName;
            }else{
                total_dialerName += ";"+packageName;
            }
        }

        return total_dialerName;
    }

    private String getString(Context context, String key, String default_value){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, default_value);
    }

    private void putString(Context context, String key, String value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private boolean getBoolean(Context context, String key, boolean default_value){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, default_value);
    }

    /**
     * commit() saves synchronously, so the value is stored before the next check of the flag.
     */
    private void putBoolean(Context context, String key, boolean value){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
