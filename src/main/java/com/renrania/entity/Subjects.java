/*
 * Plain subject record with public, mutable fields and no behavior.
 */
package com.renrania.entity;

public class Subjects {	
	public Long id;
	public String title;
	public String date;
	public String image;
}
