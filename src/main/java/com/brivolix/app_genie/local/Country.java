/*
 * Static, process-wide formatters and locale values; HTTPRequestThread formats byte counts with
 * mNumberFormatter, so it must be set first.
 */
package com.brivolix.app_genie.local;

import java.text.NumberFormat;

public final class Country {
	public static String mCountryCode;
	public static String mHandsetLanguage;
	public static NumberFormat mNumberFormatter;
	public static NumberFormat mDecimalFormatter;
	public static NumberFormat mPercentageFormatter;
}
