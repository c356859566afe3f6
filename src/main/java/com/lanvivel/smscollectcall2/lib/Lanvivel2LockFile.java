/*
 * Locks are files named "<key>.lock". tryLock() creates the file and writes the caller's package
 * followed by any extra fields joined with ";". unlock() reads the file back, splits it and
 * deletes it. A stale lock is found by comparing the file's last-modified time with the current
 * time. When tryLock() meets an existing file, it leaves that file's text in mLockFileContent, so
 * the caller can see who holds the lock.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Lock shared between apps through files in external "Lanvivel/Locked". A lock file's first field
 * is the owning package. A lock counts as held until its age reaches mExpiryTime, and after that
 * any app may take it over.
 */
public class Lanvivel2LockFile {
    /**
     * Results of tryLock() and unlock(): RC_OK on success, RC_ALREADY_LOCKED when a live lock is
     * found, and RC_ERROR when the directory or file can't be created, read or written, or when
     * unlock() finds that the caller isn't the owner.
     */
    public static final int RC_OK = 0;
    public static final int RC_ALREADY_LOCKED = -1;
    public static final int RC_ERROR = -2;

    /**
     * Lock keys; getLockFileName() turns KEY_SMS into "sms.lock".
     */
    public static final String KEY_MMS = "mms";
    public static final String KEY_SMS = "sms";
    public static final String KEY_CALL = "call";

    final String TAG = "Deowave2LockFile";
    final String DEF_DELIMITER = ";";
    /**
     * Age limit in milliseconds. With 0, any existing lock whose timestamp is not in the future
     * counts as expired.
     */
    private long mExpiryTime = 0L;
    /**
     * Reset to "" at the start of each tryLock() and filled only when a lock file already exists;
     * it becomes null if that file can't be read.
     */
    public String mLockFileContent = "";

    public Lanvivel2LockFile(long expiryTime) {
        mExpiryTime = expiryTime;
    }

    /**
     * When create is false, a missing directory gives null. Both callers pass true, so null there
     * means mkdirs() failed.
     */
    private File getExtLockDir(boolean create) {
        String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Lanvivel/Locked";
        File dir = new File(externalDir);
        if (dir.exists()) {
            return dir;
        }
        if (create == false) {
            return null;
        }
        if (dir.mkdirs() == false) {
            return null;
        }
        return dir;
    }
    public boolean writeTextFile(File file, String content)
    {
        boolean result = false;

        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter outWriter = new OutputStreamWriter(fos, "UTF-8")) {
            outWriter.write(content);

            result = true;
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }
    public String readTextFile(File file) {
        String result = null;

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader fReader = new InputStreamReader(fis);

            // The buffer is sized from available(), the remaining byte count of the stream, and
            // filled by a single read().
            char[] buffer = new char[fis.available()];
            // Multi-byte characters make fewer chars than bytes, so only the chars read are kept.
            int count = fReader.read(buffer);

            fReader.close();
            fis.close();

            result = new String(buffer, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getLockFileName(String key) {
        return String.format(Locale.ENGLISH, "%s.lock", key);
    }

    /**
     * Appends each element after the delimiter and turns null elements into "": "pkg" with {"a",
     * null} gives "pkg;a;". A null array adds one empty field and gives "pkg;".
     */
    private String mergeData(final String delimiter, String data, String[] array) {
        if (array == null) {
            array = new String[1];
            array[0] = "";
        }
        for (int i = 0; i < array.length; i++) {
            String value = array[i];
            if (value == null) {
                value = "";
            }
            data = data + delimiter + value;
        }
        return data;
    }

    /**
     * Unlike String.split, this keeps empty fields at both ends, so the field count is always the
     * number of delimiters plus one. "pkg;a;" gives {"pkg", "a", ""}, and "" gives {""}. The
     * delimiter is compared one character at a time, so it must be a single character.
     */
    private String[] splitData(final String delimiter, String data) {

        String[] result;

        int index;
        int count;
        int last;
        int i;

        index=0;
        count=1;
        for(i=0;i<data.length();i++){
            if(data.substring(i,i+1).equals(delimiter)){
                count++;
            }
        }

        result = new String[count];

        index=0;
        last=0;
        for(i=0;i<data.length();i++){
            if(data.substring(i,i+1).equals(delimiter)){
                if(last==i){
                    result[index]="";
                }else{
                    result[index]=data.substring(last,i);
                }
                index++;
                last=i+1;
            }
        }
        if(last==i){
            result[index]="";
        }else{
            result[index]=data.substring(last,i);
        }
        return result;
    }

    /**
     * An existing file younger than mExpiryTime counts as held, and an older one is deleted and
     * created again. Example with mExpiryTime 60000: a file modified 30000 ms ago gives
     * RC_ALREADY_LOCKED, while one modified 90000 ms ago is replaced, and RC_OK follows once the
     * content is written.
     */
    public int tryLock(Context context, String key, String[] extraArray) {

        mLockFileContent = "";

        String lock_file_name = getLockFileName(key);
        File dir = getExtLockDir(true);
        if (dir == null) {
            return RC_ERROR;
        }
        File file = new File(dir, lock_file_name);
        long diffTime = 0L;
        String write_data = context.getPackageName();
        if (file.exists()) {
            diffTime = System.currentTimeMillis() - file.lastModified();
            Log.d(TAG, "tryLock(): key=" + key + ", diffTime=" + diffTime);
            mLockFileContent = readTextFile(file);
            if (diffTime < mExpiryTime) {
                return RC_ALREADY_LOCKED;
            }
            // The delete() result is not checked; if the delete fails, createNewFile() below
            // returns false and the call reports RC_ALREADY_LOCKED.
            file.delete();
        }

        try {
            // Another app may have created the file since the check above; it then holds the lock.
            if (file.createNewFile() == false) {
                return RC_ALREADY_LOCKED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return RC_ERROR;
        }

        write_data = mergeData(DEF_DELIMITER, write_data, extraArray);
        Log.d(TAG, "tryLock(): key=" + key + ", string=" + write_data);

        // If the write fails, the newly created file stays in place and RC_ERROR is returned.
        if (writeTextFile(file, write_data)) {
            return RC_OK;
        }

        return RC_ERROR;
    }

    /**
     * Deletes the lock only when its first field equals this app's package; a missing, unreadable
     * or foreign lock gives RC_ERROR. Expiry is not checked here, so the owner can still release
     * its own expired lock.
     */
    public int unlock(Context context, String key) {
        String lock_file_name = getLockFileName(key);
        File dir = getExtLockDir(true);
        if (dir == null) {
            return RC_ERROR;
        }
        File file = new File(dir, lock_file_name);
        if (file.exists() == false) {
            return RC_ERROR;
        }
        Log.d(TAG, "unlock(): key=" + key + ", diffTime=" + (System.currentTimeMillis() - file.lastModified()));
        String string = readTextFile(file);
        if (string == null) {
            return RC_ERROR;
        }
        String[] data = splitData(DEF_DELIMITER, string);
        for (int i = 0 ; i < data.length; i++) {
            Log.d(TAG, String.format(Locale.ENGLISH, "unlock(): data[%d]='%s'", i, data[i]));
        }
        if (data.length > 0) {
            String packageName = context.getPackageName();
            if (data[0].equals(packageName)) {
                file.delete();
                Log.d(TAG, "unlock(): key=" + key + ", string=" + string + " deleted by packageName=" + packageName);
                return RC_OK;
            }
        }

        return RC_ERROR;
    }
}
