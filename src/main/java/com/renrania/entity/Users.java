/*
 * User record; FormatterTools stores the server's id in serverId and its password in pwd, leaving
 * id unset.
 */
package com.renrania.entity;

public class Users {
	public Long id;
	public Long sex;
	public Long level;
	public Long type;
	public String pwd;
	public String userName;
	public String nickName;
	public String avator;
	public String mail;
	public String regDate;
	public String summary;
	public Long serverId;
	public String avatorLocal;
}
