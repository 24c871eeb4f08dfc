/*
 * Integer codes 1110 to 1119 name success and failure outcomes for user, password and head image
 * updates, for head loading and for downloads; each value must stay distinct so the outcomes can
 * be told apart.
 */
package com.renrania.tools;

public class MessageFlags {
	public static final int FLAG_MSG_UPDATE_USER_SUCCESS=1110;
	public static final int FLAG_MSG_UPDATE_USER_FAIL=1111;
	public static final int FLAG_MSG_UPDATE_PWD_SUCCESS=1112;
	public static final int FLAG_MSG_UPDATE_PWD_FAIL=1113;
	public static final int FLAG_MSG_UPDATE_HEAD_SUCCESS=1114;
	public static final int FLAG_MSG_UPDATE_HEAD_FAIL=1115;
	public static final int FLAG_MSG_LOAD_HEAD_SUCCESS=1116;
	
	public static final int FLAG_MSG_DOWNLOAD_SUCCESS=1117;
	public static final int FLAG_MSG_DOWNLOAD_FAIL=1118;
	public static final int FLAG_MSG_DOWNLOAD_EXISTS=1119;
}
