/*
 * Encodes a phone number into a text code and decodes it back. genCode puts two length fields
 * before the number, appends its digit sum, and maps each digit to a letter through MAGIC_STRING.
 * findCode finds a "#"-prefixed code in text, maps letters back to digits, and checks the lengths
 * and the sum before returning the number. code2Msg wraps a code in a message, and sendSmsMessage
 * opens an SMS composer with a given body.
 */
package com.lanvivel.smscollectcall2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollectCall {
    private static String TAG = "CollectCall";
    private static String DIGIT_STRING = "0123456789";
    /**
     * The letter at index n stands for digit n, so 0 is A, 1 is C and 9 is S; digit2magic and
     * magic2digit are inverse lookups on this table.
     */
    private static String MAGIC_STRING = "ACEGIKMOQS";


    /**
     * Only opens an SMS composer addressed to callingNumber with the body filled in; nothing is
     * sent from here.
     */
    public static void sendSmsMessage(Context context, String callingNumber, String message) {
        String uriStr = "sms:" + callingNumber;
        Uri uri = Uri.parse(uriStr);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", message);

        context.startActivity(sendIntent);
    }


    /***
     * @return - "<app4_name> Code #<code>"
     */
    public static String code2Msg(Context context, String code) {
        String result = context.getString(R.string.app4_name) + " Code " + C.COLLECT_CALL_CODE_PREFIX + code;

        Log.d(TAG, "code2Msg(): result=" + result);

        return result;
    }

    /***
     * 0123456789 -> 순서바꿈 -> ACEGIKMOQS
     * 숫자이면 해당하는 매직문자로 변경한다.
     */
    private static String digit2magic(String character) {
        String result = character;
        if (DIGIT_STRING.contains(character)) {
            int idx = Integer.valueOf(character);
            result = MAGIC_STRING.substring(idx, idx + 1);
        }
        return result;
    }

    private static String magic2digit(String mchar) {
        String result = mchar;
        int idx = MAGIC_STRING.indexOf(mchar);
        if (idx >= 0) {
            result = String.valueOf(idx);
        }

        return result;
    }

    /**
     * Adds each digit and skips every other character, so "010-12" gives 0+1+0+1+2 = 4.
     */
    private static int calcSum(String callingNumber) {
        int result = 0;
        for (int i = 0; i < callingNumber.length(); i++) {
            String character = callingNumber.substring(i, i + 1);
            if (DIGIT_STRING.contains(character)) {
                result = result + Integer.valueOf(character);
            }
        }

        return result;
    }

    /*
    *   전체길이(2자리) + 전화번호길이(2자리) + 전화번호 + 숫자합계를 매직문자로 변환한다.
    * */
    public static String genCode(Context context, String callingNumber) {
        // Example: "123" has sum 6, so the lengths are 3 and 1 and the total is 4, giving
        // "04031236", which maps to "AIAGCEGM". Non-digit characters pass through unchanged and
        // count toward the length but not the sum.
        int nCallingNumberLen = callingNumber.length();
        String callingNumberSum = String.valueOf(calcSum(callingNumber));
        int nSumLen = callingNumberSum.length();
        int nTotalLen = nCallingNumberLen + nSumLen;
        String code = String.format(Locale.ENGLISH, "%02d%02d%s%s", nTotalLen, nCallingNumberLen, callingNumber, callingNumberSum);

        String result = "";
        for (int i = 0; i < code.length(); i++) {
            String character = code.substring(i, i + 1);
            result = result + digit2magic(character);
        }

        return result;
    }

    /**
     * Returns -1 for an empty string, for any character that is not a digit, or for a number too
     * large for an int.
     */
    private static int string2number(String str) {
        String digits = "";
        for (int i = 0; i < str.length(); i++) {
            String ch = str.substring(i, i+1);
            if (!DIGIT_STRING.contains(ch)) {
                return -1;
            } else {
                digits = digits + ch;
            }
        }
        if (digits.isEmpty()) {
            return -1;
        }
        try {
            return Integer.valueOf(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /*
    * @return- 숫자형의 전화번호 또는 null
    * */
    public static String findCode(String str) {
        // Digits, '*' and '#' are allowed next to the letters, and magic2digit leaves digits
        // unchanged, so the plain form "#04031236" decodes the same as "#AIAGCEGM".
        String regex = C.COLLECT_CALL_CODE_PREFIX + "[0-9*#" + MAGIC_STRING + "]+";    //--- 논리패턴
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        String extractedCode = null;
        while (matcher.find()) {
            extractedCode = matcher.group(0).substring(C.COLLECT_CALL_CODE_PREFIX.length());
            // Fewer than 4 characters cannot hold the two length fields.
            if (extractedCode == null || (extractedCode.length() < 4)) {
                continue;
            }

            String c = "";
            for (int i = 0; i < extractedCode.length(); i++) {
                String character = extractedCode.substring(i, i + 1);
                c = c + magic2digit(character);
            }
            extractedCode = c;

            // Traced with "04031236": total 4, number length 3, and the rest "1236" has length 4.
            // That gives number "123" and sum "6", which equals 1+2+3, so "123" is returned.
            int totalLen = string2number(extractedCode.substring(0, 2));
            if (totalLen < 0) {
                continue;
            }
            int callingNumberLen = string2number(extractedCode.substring(2, 4));
            if (callingNumberLen < 0) {
                continue;
            }

            String additionalPart = extractedCode.substring(4);
            if (totalLen != additionalPart.length()) {
                continue;
            }
            if (callingNumberLen > additionalPart.length()) {
                continue;
            }

            String callingNumber = additionalPart.substring(0, callingNumberLen);
            String callingNumberSum = additionalPart.substring(callingNumberLen);

            // A bad or mismatched sum ends the search with null, unlike the length checks, which
            // move on to later matches in the text.
            int nSumTemp = string2number(callingNumberSum);
            if (nSumTemp < 0) {
                return null;
            }
            int realSum = calcSum(callingNumber);
            if (nSumTemp != realSum) {
                return null;
            }

            Log.d(TAG, "findCode(): callingNumber=" + callingNumber + ", sumStr="+callingNumberSum);
            return callingNumber;
        }
        return null;
    }
}
