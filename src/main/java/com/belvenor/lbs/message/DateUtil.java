/*
 * Returns today's date in the default time zone as yyyy-MM-dd, using the US locale so the digits
 * stay ASCII.
 */
package com.belvenor.lbs.message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
}
