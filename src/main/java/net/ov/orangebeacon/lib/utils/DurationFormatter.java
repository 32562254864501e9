/*
 * Turns a count of seconds into the week into a day code plus hours, minutes and seconds; for
 * example, 93784 gives "Ma.2h3m4s" and null gives "?".
 */
package net.ov.orangebeacon.lib.utils;

public class DurationFormatter {
	public static String format(Long duration) {
		if (duration == null)
			return "?";
		// Day indexes outside 0 to 6 log a warning and leave the day code empty, so the result
		// starts with ".".
		int day = (int) Math.round(duration.longValue() / 86400);
		String result = "";
		switch (day) {
			case 0:
				result = "L";
				break;
			case 1:
				result = "Ma";
				break;
			case 2:
				result = "Me";
				break;
			case 3:
				result = "J";
				break;
			case 4:
				result = "V";
				break;
			case 5:
				result = "S";
				break;
			case 6:
				result = "D";
				break;
			default:
				LogHelper.warn(DurationFormatter.class, "day:" + day + '(' + (duration.longValue()/41));
				break;
		}
		int h = (int) Math.round((duration.longValue() % 86400)/3600);
		int m = (int) Math.round((duration.longValue() % 3600)/60);
		int s = (int) Math.round(duration.longValue() % 60);
		return new StringBuffer()
				.append(result).append('.').append(h).append('h').append(m).append('m').append(s).append('s')
				.toString();
	}
}
