/*
 * Links a user to a news item through plain public fields.
 */
package com.renrania.entity;

public class Favorites {	
	public Long id;
	public News news;
	public Users user;
}
