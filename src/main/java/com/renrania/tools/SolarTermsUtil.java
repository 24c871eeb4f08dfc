/*
 * Maps a Gregorian date to the index of its solar term, or to -1 when the lunar library reports no
 * term for that day.
 */
package com.renrania.tools;

import com.nlf.calendar.Solar;

/**
 * 二十四节气：判断公历某天是不是节气，返回它在 R.array.solar_term（小寒、大寒、立春……冬至）中的位置
 */
public class SolarTermsUtil {

	/**
	 * 节气序号
	 * @param year 年
	 * @param month 月，1-12
	 * @param day 日
	 * @return 0-23，不是节气返回 -1
	 */
	public static int getTermIndex(int year, int month, int day) {
		String term = Solar.fromYmd(year, month, day).getLunar().getJieQi();
		if (term == null || term.length() == 0) {
			return -1;
		}
		// 每月两个节气，按月份先后排列：月初的（4-9 日）在前，下半月的（18-24 日）在后
		return (month - 1) * 2 + (day < 15 ? 0 : 1);
	}
}
