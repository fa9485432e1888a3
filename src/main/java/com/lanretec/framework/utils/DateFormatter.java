package com.lanretec.framework.utils;

public class DateFormatter
{
	private DateFormatter() { }

	/**
	 * Minutes and two-digit seconds: 12 gives "0:12", 75 gives "1:15".
	 */
	public static String formatDuration(int seconds)
	{
		return (seconds / 60) + ":" + CommonUtils.formatNo(seconds % 60, 2);
	}
}
