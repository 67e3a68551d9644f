/*
 * Holds a point in time in a Calendar and renders it as a fourteen-digit UTC stamp in the form
 * yyyyMMddHHmmss, or with a leading underscore for option strings. Constructors take calendar
 * fields, epoch millis or an existing Calendar. The factory methods add an offset to the current
 * clock.
 */
package net.daum.tenth2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ExpireDate {
	private static TimeZone utc = TimeZone.getTimeZone("UTC");
	private Calendar calendar = Calendar.getInstance();
	
	public ExpireDate(int year, int month, int day, int hour, int minute, int second) {
		// The month argument is 1-based while Calendar months are 0-based, so month 1 becomes
		// January; fields are read in the default time zone even though toString prints UTC.
		calendar.set(year, month - 1, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
	public ExpireDate(int year, int month, int day) {
		this(year, month, day, 0, 0, 0);
	}
	
	public ExpireDate(long millis) {
		calendar.setTimeInMillis(millis);
	}
	
	public ExpireDate(Calendar calendar) {
		this.calendar = calendar;
	}

	public static ExpireDate afterMillis(long millis) {
		return new ExpireDate(System.currentTimeMillis() + millis);
	}
	
	public static ExpireDate afterDays(int days) {
		// The long literals keep the product in long: 30 days is 2,592,000,000 ms, which is past
		// the int maximum.
		return afterMillis(days * 86400L * 1000L);
	}
	
	public String getOptionDate() {
		return "_" + toString();
	}
	
	@Override
	public String toString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(utc);
		
		return format.format(calendar.getTime());
	}
	
	public long getMillis() {
		return calendar.getTimeInMillis();
	}
}
