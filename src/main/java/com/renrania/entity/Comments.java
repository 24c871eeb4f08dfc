/*
 * Comment record built by FormatterTools.formartComments, with its author nested as Users.
 */
package com.renrania.entity;

public class Comments {	
	public Long id;
	public Long newsId;
	public String dataTime;
	public String content;
	public Long allow;
	public Users user;
}
