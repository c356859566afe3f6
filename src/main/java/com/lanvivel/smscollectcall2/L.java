/*
 * Holds one shared instance of each library helper, created when the class loads, so callers reach
 * them as L.Util, L.Pref and so on. It also offers a check for whether one fixed package is
 * installed.
 */
package com.lanvivel.smscollectcall2;

import android.content.Context;

import com.lanvivel.smscollectcall2.lib.Lanvivel2Accessibility;
import com.lanvivel.smscollectcall2.lib.Lanvivel2App;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Dialer;
import com.lanvivel.smscollectcall2.lib.Lanvivel2File;
import com.lanvivel.smscollectcall2.lib.Lanvivel2FileDB;
import com.lanvivel.smscollectcall2.lib.Lanvivel2LockFile;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Phone;
import com.lanvivel.smscollectcall2.lib.Lanvivel2PhoneLookup;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Pref;
import com.lanvivel.smscollectcall2.lib.Lanvivel2String;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Sys;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Time;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Toast;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Trace;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Util;

/**
 * Shared helper instances used across the app.
 */
public class L {
    public static Lanvivel2Util Util = new Lanvivel2Util();
    /**
     * Inside L, a name such as String.format resolves to this field rather than java.lang.String,
     * because a variable obscures a type of the same name; the same is true of File.
     */
    public static Lanvivel2String String = new Lanvivel2String();
    public static Lanvivel2Accessibility Accessibility = new Lanvivel2Accessibility();
    public static Lanvivel2Pref Pref = new Lanvivel2Pref();
    public static Lanvivel2Sys Sys = new Lanvivel2Sys();
    public static Lanvivel2App App = new Lanvivel2App();

    public static Lanvivel2File File = new Lanvivel2File();
    public static Lanvivel2FileDB FileDB = new Lanvivel2FileDB();

    public static Lanvivel2Time Time = new Lanvivel2Time();
    public static Lanvivel2Trace Trace = new Lanvivel2Trace();

    public static Lanvivel2PhoneLookup PhoneLookup = new Lanvivel2PhoneLookup();
    public static Lanvivel2Dialer Dialer = new Lanvivel2Dialer();
    public static Lanvivel2LockFile LockFile = new Lanvivel2LockFile(10 * 1000);
    public static Lanvivel2Phone Phone = new Lanvivel2Phone();
    public static Lanvivel2Toast Toast = new Lanvivel2Toast();

    /**
     * True when L.Util reports that the package named in the string is installed. It is
     * package-private, so only classes in this package can call it.
     */
    static boolean isMissedCallAlertPlus(Context context) {
        return L.Util.isInstalledApplication(context, "com.lanvivel.missedcallalertplus");
    }
}
