/*
 * Provides small string helpers: dropping or replacing listed characters, cutting text between
 * markers, joining with a separator, and mapping between a list preference's stored value and its
 * label in a parallel string-array resource. The methods hold no state. setTitleWithCurrentArray
 * chains getIndexOfStringArray and getValueFromStringArray to show the current label in a
 * preference title, and updates the title on each change.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Lanvivel2String {

    /**
     * Removes every character of str that appears anywhere in delimiterString, one character at a
     * time. For example, compress("12-34", "-") gives "1234".
     */
    public String compress (String str, String delimiterString) {
        String newStr = "";

        for (int i = 0; i < str.length(); i++) {
            String ch = str.substring(i, i+1);
            if (delimiterString.contains(ch))
                continue;
            newStr += ch;
        }

        return newStr;
    }

    public String getFromTo(String src, String startString, String endString) {
        int idx = src.indexOf(startString);
        if (idx < 0)
            return "";
        // The cut is one character past where startString begins, so the result starts just after
        // a one-character marker: getFromTo("a[bc]d", "[", "]") gives "bc". With no end marker the
        // rest of the text is returned; with no start marker the result is empty.
        src = src.substring(idx+1);

        idx = src.indexOf(endString);
        if (idx < 0)
            return src;
        src = src.substring(0, idx);

        return src;
    }

    public String strcat(String str1, String delimiter, String str2) {
        String ret = "";

        // An empty first part yields str2 alone with no leading separator: ("", ",", "b") gives
        // "b", while ("a", ",", "b") gives "a,b".
        if (str1.equals(""))
            ret = str2;
        else
            ret = str1 + delimiter + str2;
        return ret;
    }

    public String getTargetString(String str, String targetStringUseForReplace, String replacedString, String EOS) {
        // Keeps the text up to and including the first character of EOS, and returns empty when
        // EOS is absent. Each character found in targetStringUseForReplace then becomes
        // replacedString, so "ab;cd" with EOS ";", target ";" and replacement "" gives "ab".
        if (EOS != null && !EOS.equals("")) {
            int idx = str.indexOf(EOS);
            if (idx == -1)
                return "";
            str = str.substring(0, idx+1);
        }

        if (targetStringUseForReplace != null && !targetStringUseForReplace.equals("")) {
            String tmp = "";
            for (int i = 0; i < str.length(); i++) {
                String ch = str.substring(i, i + 1);
                if (targetStringUseForReplace.contains(ch))
                    tmp += replacedString;
                else
                    tmp += ch;
            }
            str = tmp;
        }

        return str;
    }

    public int getIndexOfStringArray(Context context, int stringArrayResource, String key) {
        Resources res = context.getResources();
        String[] strArray = res.getStringArray(stringArrayResource);

        // A key that is not found returns 0, which cannot be told apart from a match on the first
        // entry.
        int ret = 0;
        for (int i = 0; i < strArray.length; i++) {
            if (key.equals(strArray[i])) {
                ret = i;
                break;
            }
        }

        return ret;
    }

    public int getIndexOfStringArray(Context context, int prefString, int arrayResource, String defValue) {
        // Reads the value saved under the key named by the prefString resource, falling back to
        // defValue, then finds that value's position in arrayResource.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String key = settings.getString(context.getString(prefString), defValue);
        return getIndexOfStringArray(context, arrayResource, key);
    }

    public String getValueFromStringArray(Context context, int stringArrayResource, int index) {
        Resources res = context.getResources();
        String[] strArray = res.getStringArray(stringArrayResource);

        if (index < 0 || index >= strArray.length)
            return "";
        else
            return strArray[index];
    }

    public void setTitleWithCurrentArray(final PreferenceActivity activity,
                                         int listPref,
                                         final int title,
                                         final int item,
                                         final int value,
                                         String defValue) {
        // Expects value and item to be parallel arrays: the stored value at index i in value has
        // its label at index i in item, giving a title like "Title (label)".
        int messageIndex = getIndexOfStringArray(activity, listPref, value, defValue);
        Preference preferenceList = activity.findPreference(activity.getString(listPref));

        String strMessage = activity.getString(title) + " (" + getValueFromStringArray(activity, item, messageIndex) + ")";
        preferenceList.setTitle(strMessage);

        preferenceList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Recomputes the label from the value being saved; returning true lets the
                // preference store that value.
                int messageIndex = getIndexOfStringArray(activity, value, newValue.toString());
                String strMessage = activity.getString(title) + " (" + getValueFromStringArray(activity, item, messageIndex) + ")";
                preference.setTitle(strMessage);
                return true;
            }
        });
    }
}
