/*
 * Plain feedback record; every field is public and starts null.
 */
package com.renrania.entity;

public class Feedback {	
	public Long id;
	public String title;
	public String content;
	public String dataTime;
}
