/*
 * Holds two application id strings as shared static constants.
 */
package cn.selsafen.zhuanqian.test;

public class Constants {
	public static final String QQ_ID = "YOUR_QQ_APP_ID";
	// 微信 appid
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

}
