/*
 * Formats a Date with a DateStyle's pattern, making a new SimpleDateFormat on each call.
 */
package yc.ycsdk.comm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/**
	 * 按指定格式输出日期
	 */
	public static String DateToString(Date date, DateStyle style){
		return new SimpleDateFormat(style.getValue()).format(date);
	}
}
