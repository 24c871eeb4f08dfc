/*
 * Plain video record; all fields are public and default to null.
 */
package com.renrania.entity;

public class Videos {	
	public Long id;
	public Long subjectPartId;
	public String title;
	public String date;
	public String fileName;
	public String coverImg;
}
