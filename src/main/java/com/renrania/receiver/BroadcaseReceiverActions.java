/*
 * Action strings shared by senders and receivers: AsyncDataService broadcasts the slider and news
 * actions, and the Refresh*Receiver classes compare incoming intents against them.
 */
package com.renrania.receiver;

public class BroadcaseReceiverActions {

	/**
	 * 刷新幻灯片数据广播
	 */
	public static final String Action_Refresh_Indexs_Data="refresh_indexs_data";
	
	/**
	 * 刷新新闻列表数据广播
	 */
	public static final String Action_Refresh_News_Data="refresh_news_data";

	/**
	 * 登录后的操作广播
	 */
	public static final String Action_Login_Already="login_already";

	/**
	 * 退出后操作的广播
	 */
	public static final String Action_Login_Logout="login_logout";

	/**
	 * 刷新登陆后的头像
	 */
	public static final String Action_Refresh_Mine_Head="refresh_mine_head";

	/**
	 * 刷新背景图片
	 */
	public static final String Action_Refresh_Mine_Bg="refresh_mine_bg";
}
