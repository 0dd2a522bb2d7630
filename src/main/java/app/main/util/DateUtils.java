package app.main.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/** Whether date falls on the same calendar day as now, in the device time zone. */
	public static boolean isToday(Date date, Date now) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar today = Calendar.getInstance();
		today.setTime(now);
		return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	/** "5 minutes ago" and the like. */
	public static String formatRelativeTime(Context context, Date date, TimeZone timeZone) {
		return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** Date and time in the device's format, shown in timeZone. */
	public static String formatDateTime(Context context, Date date, TimeZone timeZone) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat.setTimeZone(timeZone);
		timeFormat.setTimeZone(timeZone);
		return dateFormat.format(date) + " " + timeFormat.format(date);
	}
}
