package com.teldenia.android.mypos.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DateUtil {


    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;


    /**
     * Convert 12 hour format to 24 hour format
     * 08:08 AM --> 08:08:00
     * 10:10 PM --> 22:10:00
     *
     * @param timeStr
     * @return String
     */
    public static String convert12HTo24Hour(String timeStr) throws ParseException {
        // Empty input gives "" rather than throwing.
        String result = "";

        if (StringUtils.isEmpty(timeStr)) {
            return result;
        }

        String[] timeArr = timeStr.split(":");
        StringBuffer strB;
        int hour;

        // The hour is the text before the first colon. A non-numeric hour throws
        // NumberFormatException, not ParseException.
        hour = Integer.parseInt(timeArr[0].trim());

        // Anything not ending in PM is treated as AM, so "12:30 AM" and "12:30" both become
        // "00:30:00".
        if (timeStr.toUpperCase(DEFAULT_LOCALE).endsWith("PM")) {
            if (hour < 12) {
                hour += 12;
            }
        } else {
            if (hour == 12) {
                hour = 0;
            }
        }

        strB = new StringBuffer(String.valueOf(hour));
        // Pad to two digits, e.g. 8 becomes "08".
        if (hour < 10) {
            strB.insert(0, "0");
        }

        // For "hh:mm AM", the minutes are the first two characters of the second part and seconds
        // are fixed at 00. A shorter part throws.
        if (timeArr.length == 2) {
            strB.append(":").append(timeArr[1].substring(0, 2)).append(":00");
            result = strB.toString();
        } else if (timeArr.length == 3) {
            strB.append(":").append(timeArr[1]).append(":").append(timeArr[2].substring(0, 2));
            result = strB.toString();
        }
        return result;
    }

    /**
     * Parse 12 Hour Time to Date
     *
     * @param timeStr
     * @return Date
     */
    public static Date parse12HTimeToDate(String timeStr) throws ParseException {
        Date result = null;

        if (StringUtils.isEmpty(timeStr)) {
            return result;
        }

        // The fixed English locale lets "AM"/"PM" parse whatever the device language. Only a time
        // is read, so the date part is 1 Jan 1970.
        SimpleDateFormat formater = new SimpleDateFormat("hh:mm aa", DEFAULT_LOCALE);
        result = formater.parse(timeStr);

        return result;
    }

    /**
     * Parse 24 Hour Time to Date
     *
     * @param timeStr
     * @return Date
     */
    public static Date parse24HTimeToDate(String timeStr) throws ParseException {
        Date result = null;

        if (StringUtils.isEmpty(timeStr)) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss", DEFAULT_LOCALE);
        result = formater.parse(timeStr);

        return result;
    }

    /**
     * Format Date to 24 Hour Time Formate.
     * Date --> 04:04:04
     *
     * @param date
     * @return String
     */
    public static String formatDateTo24HourString(Date date) {
        // A null date returns null here, while the other formatters return "".
        String result = null;
        if (date == null) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat("HH:mm:ss", DEFAULT_LOCALE);
        result = formater.format(date);

        return result;
    }

    /**
     * Format Date
     *
     * @param date
     * @param format
     * @return String
     */
    public static String formatDate(Date date, String format) throws ParseException {
        String result = "";

        if (date == null) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat(format, DEFAULT_LOCALE);
        result = formater.format(date);

        return result;
    }

    /**
     * Parse String to Date
     *
     * @param dateStr
     * @param format
     * @return Date
     */
    public static Date parseDate(String dateStr, String format) throws ParseException {
        Date result = null;

        if (StringUtils.isEmpty(dateStr)) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat(format, Locale.ENGLISH);
        result = formater.parse(dateStr);

        return result;
    }

    /**
     * Format Date for UI
     * Date --> 01-Jan-2017
     *
     * @param date
     * @return String
     */
    public static String formatUIDate(Date date) {
        String result = "";

        if (date == null) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat("dd-MMM-yyyy", DEFAULT_LOCALE);
        result = formater.format(date);

        return result;
    }

    /**
     * Parse DB Date
     *
     * @param dateStr
     * @return Date
     */
    public static Date parseDBDate(String dateStr) throws ParseException {
        Date result = null;

        if (StringUtils.isEmpty(dateStr)) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", DEFAULT_LOCALE);
        result = formater.parse(dateStr);

        return result;
    }

    /**
     * Format DB Date
     *
     * @param date
     * @return String
     */
    public static String formatDBDate(Date date) {
        String result = "";

        if (date == null) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", DEFAULT_LOCALE);
        result = formater.format(date);

        return result;
    }

    /**
     * Append zero to 24HDate
     * 0:00 --> 00:00
     *
     * @param date
     * @return
     */
    public static String appendZeroOn24HDate(String date) {
        String result = "";
        if (StringUtils.isEmpty(date)) {
            return result;
        }

        StringBuffer strB = new StringBuffer("0");
        // Only a string of exactly four characters is padded, e.g. "9:30" becomes "09:30". Other
        // lengths are returned unchanged.
        if (date.length() == 4) {
            strB.append(date);
            result = strB.toString();
        } else {
            result = date;
        }
        return result;
    }

    /**
     * Append Second On 24 Hour Date
     * 00:00 -> 00:00:00
     *
     * @param date
     * @return
     */
    public static String appendSecondOn24HDate(String date) {
        String result = "";
        if (StringUtils.isEmpty(date)) {
            return result;
        }

        StringBuffer strB = new StringBuffer(date);
        // Padding must come first so that a four-character time then passes the five-character
        // check: "9:30" becomes "09:30:00". Other lengths are returned as given.
        if (strB.length() == 4) {
            strB.insert(0, "0");
        }
        if (strB.length() == 5) {
            strB.append(":00");
        }

        result = strB.toString();
        return result;
    }

    /**
     * Format Tracking Item Date
     * 2017-01-01 --> 01/Jan/17
     *
     * @param dateStr
     * @return
     */
    public static String formatTrackingItemDate(String dateStr) throws ParseException {
        String result = null;

        if (StringUtils.isEmpty(dateStr)) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", DEFAULT_LOCALE);
        Date date = formater.parse(dateStr);

        // The month name is English because of the fixed locale, e.g. "2017-03-05" gives
        // "05/Mar/17".
        formater = new SimpleDateFormat("dd/MMM/yy", DEFAULT_LOCALE);
        result = formater.format(date);

        return result;
    }

    /**
     * Format Tracking Item Datetime to 01/Jan/17 12:12 am
     * yyyy-MM-dd HH:mm:ss --> dd/MMM/yy hh:mm a
     *
     * @param datetimeStr
     * @return
     * @throws ParseException
     */
    public static String formatTrackingItemDatetime(String datetimeStr) throws ParseException {

        String result = null;

        if (StringUtils.isEmpty(datetimeStr)) {
            return result;
        }

        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DEFAULT_LOCALE);
        Date date = formater.parse(datetimeStr);

        // Output switches to a 12-hour clock, e.g. "2017-01-01 13:05:00" gives "01/Jan/17 01:05
        // PM".
        formater = new SimpleDateFormat("dd/MMM/yy hh:mm a", DEFAULT_LOCALE);
        result = formater.format(date);

        return result;
    }

    /**
     * Parse a month-day date (MM-dd) by appending the current year.
     * If the month is earlier than the month of the previous date, the next year is used instead.
     *
     * @param statusDate
     * @param previousDate
     * @return
     * @throws ParseException
     */
    public static Date parseDayMonthDate(String statusDate, String previousDate) throws ParseException {
        Date result = null;

        if (StringUtils.isEmpty(statusDate)) {
            return result;
        }

        String[] statusDateArr = statusDate.split("-");
        String[] previousDateArr = null;

        // Without a previous date the current year is always used and months are not compared.
        if (previousDate != null) {
            previousDateArr = previousDate.split("-");
        }

        int currentYear = Calendar.getInstance(DEFAULT_LOCALE).get(Calendar.YEAR);
        int currentMonth = 0;
        int previousMonth = 0;

        if (previousDateArr == null) {
            result = new SimpleDateFormat("MM-dd-yyyy", DEFAULT_LOCALE).parse(new StringBuilder(statusDate).append("-").append(currentYear).toString());

        } else {
            currentMonth = Integer.parseInt(statusDateArr[0]);
            previousMonth = Integer.parseInt(previousDateArr[0]);

            // Only months are compared and days are ignored. Previous "12-30" with status "01-02"
            // gives 2 January of next year.
            if (currentMonth < previousMonth) {
                currentYear++;
            }

            result = new SimpleDateFormat("MM-dd-yyyy", DEFAULT_LOCALE).parse(new StringBuilder(statusDate).append("-").append(currentYear).toString());
        }

        return result;
    }

    /**
     * comparing input param month with current month. Input expected value is month full or short form (January or Jan)
     *
     * @param str
     * @return
     */
    public static boolean monthIsAfter(String str) {
        // Calendar.MONTH is zero-based, matching the Calendar month constants below.
        int currentMonth = Calendar.getInstance(DEFAULT_LOCALE).get(Calendar.MONTH);
        int inputMonth = 0;
        // Matching is by substring and the first hit wins. Input matching none of them, including
        // January, counts as month 0.
        if (str.toLowerCase(DEFAULT_LOCALE).contains("feb")) {
            inputMonth = Calendar.FEBRUARY;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("mar")) {
            inputMonth = Calendar.MARCH;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("apr")) {
            inputMonth = Calendar.APRIL;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("may")) {
            inputMonth = Calendar.MAY;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("jun")) {
            inputMonth = Calendar.JUNE;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("jul")) {
            inputMonth = Calendar.JULY;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("aug")) {
            inputMonth = Calendar.AUGUST;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("sep")) {
            inputMonth = Calendar.SEPTEMBER;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("oct")) {
            inputMonth = Calendar.OCTOBER;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("nov")) {
            inputMonth = Calendar.NOVEMBER;
        } else if (str.toLowerCase(DEFAULT_LOCALE).contains("dec")) {
            inputMonth = Calendar.DECEMBER;
        }
        // The month must be strictly later within this calendar year, so the current month and any
        // month already past return false.
        return inputMonth > currentMonth;
    }

    /**
     * get current year (example: 2017)
     *
     * @return
     */
    public static int getCurrentYear() {
        Calendar cal = Calendar.getInstance(DEFAULT_LOCALE);
        return cal.get(Calendar.YEAR);
    }

    /**
     * Convert Date Missing Year
     * e.g inputDate - 02 Jul, controlDate -- 28/04/2017, Return 02 Jul 2017
     * The year of controlDate is used; if the result is before controlDate, the following year is used.
     *
     * @param controlDateStr dd/MM/yyyy
     * @param inputDate  datetime without year
     * @return
     */
    public static Date convertDateMissingYear(String controlDateStr, String inputDate) throws ParseException {
        // controlDate must be dd/MM/yyyy and inputDate must be "dd MMM" with an English month
        // name, or parsing throws.
        Date controlDate = new SimpleDateFormat("dd/MM/yyyy", DEFAULT_LOCALE).parse(controlDateStr);

        Calendar cal = Calendar.getInstance(DEFAULT_LOCALE);
        cal.setTime(controlDate);

        int year = cal.get(Calendar.YEAR);
        String inputDateWithYear = inputDate + " " + year;
        Date inputDateObj = new SimpleDateFormat("dd MMM yyyy", DEFAULT_LOCALE).parse(inputDateWithYear);

        // Dates strictly before the control date roll over to next year, and a date equal to it
        // keeps the same year. Control 28/04/2017 with "02 Mar" gives 2 Mar 2018.
        if (inputDateObj.compareTo(controlDate) < 0) {
            inputDateWithYear = inputDate + " " + (year + 1);
            inputDateObj = new SimpleDateFormat("dd MMM yyyy", DEFAULT_LOCALE).parse(inputDateWithYear);
        }

        return inputDateObj;
    }

}
