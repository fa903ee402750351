package com.af.plugins;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 替身：供热收费服务器的日期工具，只有插件调用的几个方法。
 */
public class DateTools {

	public static String getNow2() {
		return getNow("yyyy-MM-dd HH:mm:ss");
	}

	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** date 为 yyyy-MM-dd HH:mm:ss，按 unit 推迟 n；插件只用 "day" */
	public static String getDelayDate(String date, String unit, String n) throws ParseException {
		if (!"day".equals(unit)) {
			throw new IllegalArgumentException("不支持的单位: " + unit);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		c.setTime(format.parse(date));
		c.add(Calendar.DATE, Integer.parseInt(n));
		return format.format(c.getTime());
	}
}
