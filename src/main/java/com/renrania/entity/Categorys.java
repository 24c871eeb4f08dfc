/*
 * Plain category record; every field is public and starts null.
 */
package com.renrania.entity;

public class Categorys {	
	public Long id;
	public Long sort;
	public String coverImg;
	public String name;
}
