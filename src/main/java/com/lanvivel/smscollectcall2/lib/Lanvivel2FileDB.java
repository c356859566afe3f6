/*
 * Key-value store over a named SharedPreferences file, with typed get and put methods that each
 * commit at once. The handle is bound on first use and then kept. The two-argument constructor
 * binds the given file name, while the no-argument constructor leaves the handle unbound, so the
 * first getter or setter binds "DefaultFileDB". Because initialize() returns once mPrefs is set,
 * the later calls that pass null never switch files.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Lanvivel2FileDB {

    private String DEF_FILE_DB_NAME = "DefaultFileDB";
    private SharedPreferences mPrefs = null;

    public Lanvivel2FileDB(){

    }
    public Lanvivel2FileDB(Context context, String fileName){
        initialize(context, fileName);
    }

    private void initialize(Context context, String fileName) {
        if (mPrefs != null) {
            return;
        }
        // A name that matches the default, ignoring case, is only logged; the given name is still
        // used as it is.
        if (fileName == null) {
            fileName = DEF_FILE_DB_NAME;
        } else {
            if (fileName.equalsIgnoreCase(DEF_FILE_DB_NAME)) {
                Log.e("LanvivelFileDB", "initialize(): fileName and DEF_FILE_DB_NAME is the same");
            }
        }
        mPrefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String def) {
        initialize(context, null);
        return mPrefs.getString(key, def);
    }

    public void putString(final Context context, final String key, final String value) {
        initialize(context, null);

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(key, value);
        ed.commit();
    }
    /**
     * Writes def only when getString() returns null, so an existing string, even "", is kept.
     */
    public void initString(final Context context, final String key, final String def) {
        String old = getString(context, key, null);
        if (old != null) {
            return;
        }
        putString(context, key, def);
    }
    public int getInt(final Context context, final String key, final int def) {
        initialize(context, null);
        return mPrefs.getInt(key, def);
    }

    public void putInt(final Context context, final String key, final int value) {
        initialize(context, null);

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt(key, value);
        ed.commit();
    }
    /**
     * Reads, adds and writes, counting a missing key as 0: adding 5 to a stored 7 stores and
     * returns 12. Overflow wraps, so Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
     */
    public int addInt(final Context context, final String key, int add) {
        initialize(context, null);

        int old = mPrefs.getInt(key, 0);
        int sum = old + add;
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putInt(key, sum);
        ed.commit();

        return sum;
    }
    public long getLong(final Context context, final String key, final long def) {
        initialize(context, null);
        return mPrefs.getLong(key, def);
    }

    public void putLong(final Context context, final String key, final long value) {
        initialize(context, null);

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putLong(key, value);
        ed.commit();
    }
    public boolean getBoolean(final Context context, final String key, final boolean def) {
        initialize(context, null);
        return mPrefs.getBoolean(key, def);
    }

    public void putBoolean(final Context context, final String key, final boolean value) {
        initialize(context, null);

        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }
}
