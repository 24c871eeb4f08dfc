/*
 * Wraps a lunar calendar object: getLunar converts a Gregorian date and must run before
 * getChinaDayShort reads the day name.
 */
package com.renrania.tools;

import com.nlf.calendar.Solar;

import java.util.Calendar;

/**
 * 农历日期：由公历日期算出农历日，供日历格子显示（计算用 cn.6tail lunar）
 */
public class Lunar {

	private com.nlf.calendar.Lunar lunar;

	/**
	 * 按公历日期计算农历
	 * @param cal 公历日期
	 */
	public void getLunar(Calendar cal) {
		// Calendar months start at 0, so January (0) becomes 1.
		lunar = Solar.fromYmd(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH)).getLunar();
	}

	/**
	 * 农历日的简称，如 "初一"、"十五"、"廿三"、"三十"
	 */
	public String getChinaDayShort() {
		return lunar.getDayInChinese();
	}
}
