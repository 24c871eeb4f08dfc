/*
 * Trace entry; FormatterTools fills the date parts from dateTime, with month counted from 1.
 */
package com.renrania.entity;

public class StarTrace {	
	public Long id;	
	public String content;
	public String dateTime;
	public String address;
	
	public Integer day;	
	public Integer month;
	public Integer year;
	public Integer hour;
	public Integer minute;
	public String city;
}
