/*
 * Converts between HHmm numbers, "yyyy-MM-dd HH:mm:ss" strings, epoch milliseconds, and display
 * strings with a weekday, an AM/PM marker, or fixed today and yesterday prefixes. Parsing methods
 * return an empty string, -1 or null when the text does not match the expected pattern. Day
 * arithmetic adds, or divides by, fixed 24-hour spans of ONE_DAY_MSEC rather than calendar days.
 * No mutable state is shared, and each call builds its own SimpleDateFormat.
 */
package com.lanvivel.smscollectcall2.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Lanvivel2Time {
  private final String DATE_FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss";
  private final String DATE_FORMAT_YMDEAHMS = "yyyy-MM-dd (E) aa hh:mm:ss";
  private final String DATE_FORMAT_TODAY_EAHMS = "오늘 (E) aa hh:mm:ss";
  private final String DATE_FORMAT_YESTERDAY_EAHMS = "어제 (E) aa hh:mm:ss";
  private final String DATE_FORMAT_YMDHM = "yyyy-MM-dd HH:mm";
  private final String DATE_FORMAT_YMD = "yyyy-MM-dd";
  private final String DATE_FORMAT_YMDE = "yyyy-MM-dd (E)";
  private final String DATE_FORMAT_HMS = "HH:mm:ss";
  private final String DATE_FORMAT_AHMS = "aa hh:mm:ss";
  private final long ONE_DAY_MSEC = 24 * 60 * 60 * 1000;    // ONE_DAY in milliSecond

  public String[] c24to12(String s24){
    String[] s12 = new String[3];
    int time24, hour, minute;

    // Takes a time as an HHmm number. "1830" gives the afternoon marker, "06" and "30"; "0005"
    // becomes hour "12" with the morning marker; "1200" stays 12 with the afternoon marker.
    time24 = Integer.parseInt(s24);
    hour= time24/100;
    minute = time24%100;

    String ampm = "오전";
    if ( hour < 12 ){
      if ( hour == 0 ) hour = 12;
    } else {
      ampm = "오후";
      if ( hour > 12 ) hour -= 12 ;
    }

    s12[0] = ampm;
    s12[1] = String.format("%02d", hour);
    s12[2] = String.format("%02d", minute);

    return s12;
  }

  public String getCurrentTimeInRange(String stime, String etime) {

    int iStime = Integer.parseInt(stime);
    int iEtime = Integer.parseInt(etime);
    String retTime = "";
    boolean inRange = false;

    Calendar calendar = Calendar.getInstance();

    // The current time as an HHmm number (14:05 becomes 1405), so it compares directly with stime
    // and etime.
    int nowTime = calendar.get(Calendar.HOUR_OF_DAY)*100;
    nowTime += calendar.get(Calendar.MINUTE);

    // A start later than the end means an overnight range: with 2200 and 0600, both 2330 and 0500
    // are inside but 1200 is not. Equal bounds take the other branch and match only that minute.
    boolean dateChanged = iStime > iEtime;
    if (dateChanged) {
      // range wraps past midnight
      if ( (nowTime >= iStime && nowTime <= 2400) || (nowTime >= 0 && nowTime <= iEtime) )
        inRange = true;
    } else {
      if (nowTime >= iStime && nowTime <= iEtime)
        inRange = true;
    }

    if (inRange) {
      // Zero-padded to four digits, so 9:30 returns "0930"; a time outside the range returns an
      // empty string.
      retTime = String.format(Locale.ENGLISH, "%04d", nowTime);
    }

    return retTime;
  }

  public String getDateString(long lTime, boolean bTime, boolean bSec) {
    long curTime;
    String strTime = "";
    if (lTime == 0)
      curTime = System.currentTimeMillis();
    else
      curTime = lTime;

    Date dateCurTime = new Date(curTime);

    String strFormat;
    // An lTime of 0 stands for now. bSec wins over bTime, giving seconds, then minutes, then date
    // only; the English locale keeps the digits independent of the device language.
    if (bSec)
      strFormat = DATE_FORMAT_YMDHMS;
    else if (bTime)
      strFormat = DATE_FORMAT_YMDHM;
    else
      strFormat = DATE_FORMAT_YMD;
    SimpleDateFormat sdfCurTime = new SimpleDateFormat(strFormat, Locale.ENGLISH);
    strTime = sdfCurTime.format(dateCurTime);

    return strTime;
  }

  public long getCurrentTimeInMilliSec() {
    long lTime = System.currentTimeMillis();
    return lTime;
  }

  public long diffTimeFromNowInMilliSec(long startTime) {
    long endTime = getCurrentTimeInMilliSec();
    // Negative when startTime lies in the future.
    return endTime - startTime;
  }

  public String date4Display(String date) {
    String dispDate = "";
    int dateLength;
    String dateFormat;

    Date dateObj = null;
    try {
      dateLength = date.length();
      if (dateLength == 10)   // only date
        dateFormat = DATE_FORMAT_YMD;
      else
        dateFormat = DATE_FORMAT_YMDHMS;
      // Parsing and formatting use the device default locale, so the weekday name follows the
      // device language. A string of any length other than 10 must carry seconds, or parsing fails
      // and the result is empty.
      dateObj = new SimpleDateFormat(dateFormat).parse(date);
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMDE);
      dispDate = sdf.format(dateObj);
    } catch (ParseException e) {
      e.printStackTrace();
      dispDate = "";
    }

    return dispDate;
  }

  public String date(String date, int nAddDays) {
    String dispDate = "";
    Date dateObj = null;
    try {
      dateObj = new SimpleDateFormat(DATE_FORMAT_YMDHMS).parse(date);

      long dateInMS = dateObj.getTime();
      long nDays = nAddDays;
      // The day count is widened to long before multiplying, so large offsets do not overflow int;
      // -1 gives the previous day as "yyyy-MM-dd", and the time of day is dropped.
      dateInMS = dateInMS + nDays*ONE_DAY_MSEC;
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMD);
      dispDate = sdf.format(dateInMS);
    } catch (ParseException e) {
      e.printStackTrace();
      dispDate = "";
    }

    return dispDate;
  }

  public String date(long time, int nAddDays) {
    long dateInMS = time;
    long nDays = nAddDays;
    dateInMS = dateInMS + nDays*ONE_DAY_MSEC;
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMD);
    String dispDate = sdf.format(dateInMS);

    return dispDate;
  }

  public String date4Display(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMDE);
    String dispDate = sdf.format(time);

    return dispDate;
  }

  public String time4Display(String time) {
    String dispTime = "";
    String timeFormat;

    Date timeObj = null;
    try {
      timeFormat = DATE_FORMAT_YMDHMS;
      timeObj = new SimpleDateFormat(timeFormat).parse(time);
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_AHMS);
      dispTime = sdf.format(timeObj);
    } catch (ParseException e) {
      e.printStackTrace();
      dispTime = "";
    }

    return dispTime;
  }

  public String time4Display(long time) {
    String dispTime = "";

    // Zero is treated as no time and shown as a fixed zero string, instead of the formatted epoch.
    if (time == 0)
      return "00:00:00";

    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_AHMS);
    dispTime = sdf.format(time);

    return dispTime;
  }

  public String dateTime4Display(String time) {
    String dispTime = "";
    String timeFormat;

    Date timeObj = null;
    try {
      timeFormat = DATE_FORMAT_YMDHMS;
      timeObj = new SimpleDateFormat(timeFormat).parse(time);
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMDEAHMS);
      dispTime = sdf.format(timeObj);
    } catch (ParseException e) {
      e.printStackTrace();
      dispTime = "";
    }

    return dispTime;
  }

  public String dateTime4Display(String time, boolean isRelativeDate) {
    String dispTime = "";
    String timeFormat;

    Date timeObj = null;
    try {
      timeFormat = DATE_FORMAT_YMDHMS;
      timeObj = new SimpleDateFormat(timeFormat).parse(time);
      long timeInLong = timeObj.getTime();
      long curTime = System.currentTimeMillis();
      // Counts whole 24-hour spans, not calendar days. A time 30 hours ago gives 1 and the
      // yesterday prefix; a time 23 hours ago gives 0 and the today prefix, even if it fell on the
      // previous date. A time more than a day ahead gives a negative count and the full format.
      long nDays = (curTime - timeInLong) / ONE_DAY_MSEC;

      if (isRelativeDate) {
        if (nDays == 0) {
          SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_TODAY_EAHMS);
          dispTime = sdf.format(timeObj);
        } else if (nDays == 1) {
          SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YESTERDAY_EAHMS);
          dispTime = sdf.format(timeObj);
        } else {
          SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMDEAHMS);
          dispTime = sdf.format(timeObj);
        }
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMDEAHMS);
        dispTime = sdf.format(timeObj);
      }
    } catch (ParseException e) {
      e.printStackTrace();
      dispTime = "";
    }

    return dispTime;
  }

  public String dateTime4Display(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMDEAHMS);
    return sdf.format(time);
  }

  public String dateTime(long time) {
    // Zero gives a fixed placeholder instead of the formatted epoch.
    if (time == 0)
      return "00-00-00 00:00:00";

    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_YMDHMS);
    return sdf.format(time);
  }

  public String valueToTime(long _time, boolean isMilliSec) {
    if (_time < 0)
      _time = 0;

    long total = _time;

    if (isMilliSec)
      total = total/1000;

    // Negative input is clamped to 0, and hours wrap at 24: 3725000 ms gives "01:02:05", while
    // 90000 seconds (25 hours) gives "01:00:00".
    int sec = (int) (total % 60);
    int minutes = (int) (total / 60);
    int mins = minutes % 60;
    int hours = (int) (total / 60) / 60;
    hours = hours % 24;

    return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, mins, sec);
  }

  public String valueToTime4Display(long _time, boolean isMilliSec) {
    if (_time < 0)
      _time = 0;

    long total = _time;

    if (isMilliSec)
      total = total/1000;

    int sec = (int) (total % 60);
    int minutes = (int) (total / 60);
    int mins = minutes % 60;
    int hours = (int) (total / 60) / 60;
    hours = hours % 24;

    // Leading zero units are dropped. 65 seconds shows minutes and seconds, 3605 seconds shows
    // hours, minutes and seconds, and 86400 seconds wraps to 0 hours and shows seconds only.
    if (hours > 0)
      return String.format(Locale.ENGLISH, "%02d 시간 %02d 분 %02d 초", hours, mins, sec);
    else if (mins > 0)
      return String.format(Locale.ENGLISH, "%02d 분 %02d 초", mins, sec);
    else
      return String.format(Locale.ENGLISH, "%02d 초", sec);
  }

  public long getDays(String first, String last, boolean isDateOnly) {
    Date firstObj = null;
    Date lastObj = null;

    try {
      if (isDateOnly) {
        firstObj = new SimpleDateFormat(DATE_FORMAT_YMD).parse(first);
        lastObj = new SimpleDateFormat(DATE_FORMAT_YMD).parse(last);
      } else {
        firstObj = new SimpleDateFormat(DATE_FORMAT_YMDHMS).parse(first);
        lastObj = new SimpleDateFormat(DATE_FORMAT_YMDHMS).parse(last);
      }
    } catch (ParseException e) {
      e.printStackTrace();
      return -1;
    }

    // -1 signals either a parse failure or a last time earlier than first. Otherwise the result is
    // whole 24-hour spans, truncated, so two times 30 hours apart give 1.
    long difference = lastObj.getTime() - firstObj.getTime();
    if (difference < 0)
      return -1;
    long days = difference / ONE_DAY_MSEC;

    return days;
  }

  public String[] addDaysToArray(String date, int nAddDays) {
    String dispDate = "";
    Date dateObj = null;
    try {
      dateObj = new SimpleDateFormat(DATE_FORMAT_YMDHMS).parse(date);

      long dateInMS = dateObj.getTime();
      long nDays = nAddDays;
      dateInMS = dateInMS + nDays * ONE_DAY_MSEC;
      // Formats with ';' separators so the split returns six parts: year, month, day, hour,
      // minute, second. A parse failure returns null instead.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy;MM;dd;HH;mm;ss");
      dispDate = sdf.format(dateInMS);
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }

    return dispDate.split(";");
  }
}
