/*
 * Image record that FormatterTools.formartNewsImage fills, apart from its id.
 */
package com.renrania.entity;

public class NewsImage {	
	public Long id;
	public Long cid;
	public String description;
	public Long sort;
	public String fileName;
}
