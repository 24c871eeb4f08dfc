/*
 * Index list entry wrapping a News, filled by FormatterTools.formartIndexs with its title and
 * cover.
 */
package com.renrania.entity;

public class Indexs {	
	public String picUri;
	public String title;
	public News news;
	public Long sort;
	public Long id;
}
