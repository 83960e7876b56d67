/*
 * Plain JUnit checks of DateUtil's conversions. Twelve-hour and short 24-hour times become
 * HH:mm:ss. Parsed dates take the yyyy-MM-dd database form and the dd/MMM/yy list form. Day-month
 * dates get their missing year filled in. Empty input gives an empty string from the time helpers
 * and formatDBDate, and null from the parsers and list formatters.
 */
package com.teldenia.android.mypos.utils;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DateUtilTest {

	@Test
	public void twelveHourTimesBecome24HourTimesWithSeconds() throws Exception {
		assertEquals("", DateUtil.convert12HTo24Hour(""));
		assertEquals("08:08:00", DateUtil.convert12HTo24Hour("8:08 AM"));
		// 12 AM becomes hour 00 while 12 PM stays 12, and seconds present in the input are kept.
		assertEquals("00:30:00", DateUtil.convert12HTo24Hour("12:30 am"));
		assertEquals("22:10:00", DateUtil.convert12HTo24Hour("10:10 PM"));
		assertEquals("12:15:00", DateUtil.convert12HTo24Hour("12:15 PM"));
		assertEquals("13:05:09", DateUtil.convert12HTo24Hour("1:05:09 PM"));

		assertEquals("", DateUtil.appendSecondOn24HDate(""));
		assertEquals("09:30:00", DateUtil.appendSecondOn24HDate("9:30"));
		assertEquals("14:30:00", DateUtil.appendSecondOn24HDate("14:30"));
		assertEquals("14:30:15", DateUtil.appendSecondOn24HDate("14:30:15"));
	}

	@Test
	public void datesTakeTheDatabaseAndListForms() throws Exception {
		assertEquals("2017-03-05", DateUtil.formatDBDate(DateUtil.parseDate("05 Mar 2017", "dd MMM yyyy")));
		assertNull(DateUtil.parseDate("", "dd MMM yyyy"));
		assertEquals("", DateUtil.formatDBDate(null));

		assertEquals("05/Mar/17", DateUtil.formatTrackingItemDate("2017-03-05"));
		assertNull(DateUtil.formatTrackingItemDate(""));
		assertEquals("01/Jan/17 01:05 PM", DateUtil.formatTrackingItemDatetime("2017-01-01 13:05:00"));
		assertNull(DateUtil.formatTrackingItemDatetime(null));
	}

	@Test
	public void missingYearsComeFromTheControlOrPreviousDate() throws Exception {
		assertEquals("2017-07-02", DateUtil.formatDBDate(DateUtil.convertDateMissingYear("28/04/2017", "02 Jul")));
		assertEquals("2017-04-28", DateUtil.formatDBDate(DateUtil.convertDateMissingYear("28/04/2017", "28 Apr")));
		// A day-month earlier in the year than the control date rolls over: 02 Mar after a control
		// of 28 Apr gets the control's year plus one, while 02 Jul and 28 Apr keep it.
		assertEquals("2018-03-02", DateUtil.formatDBDate(DateUtil.convertDateMissingYear("28/04/2017", "02 Mar")));

		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertNull(DateUtil.parseDayMonthDate("", null));
		// With no previous date, or a previous date earlier in the year, the current year is used;
		// 01-02 after 12-30 goes into the next year.
		assertEquals(year + "-03-05", DateUtil.formatDBDate(DateUtil.parseDayMonthDate("03-05", null)));
		assertEquals(year + "-03-05", DateUtil.formatDBDate(DateUtil.parseDayMonthDate("03-05", "01-20")));
		assertEquals((year + 1) + "-01-02", DateUtil.formatDBDate(DateUtil.parseDayMonthDate("01-02", "12-30")));
	}
}
