/*
 * Maps a sex between an int code (1 or 0) and a display string; the two static lookups scan every
 * constant in order and return null when nothing matches.
 */
package com.renrania.enums;

public enum ESex {
	MALE(1, "男"), FEMALE(0, "女");
	private int values;
	private String content;
	private ESex(int values, String con) {
		this.values = values;
		this.content = con;
	}
	public int getValue() {
		return values;
	}

	public String getContent() {
		return content;
	}

	public static ESex getESex(int val) {
		ESex[] list = ESex.values();
		if (list != null) {
			for (ESex e : list) {
				if (e.getValue() == val) {
					return e;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by exact string equality against each constant's content; a null or unknown argument
	 * matches nothing and yields null.
	 */
	public static ESex getESex(String con) {
		ESex[] list = ESex.values();
		if (list != null) {
			for (ESex e : list) {
				if (e.getContent().equals(con)) {
					return e;
				}
			}
		}
		return null;
	}
}
