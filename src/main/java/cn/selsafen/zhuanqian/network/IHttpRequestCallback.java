/*
 * Receives either a response string or an integer failure code.
 */
package cn.selsafen.zhuanqian.network;

public interface IHttpRequestCallback {

	void onHttpSuccess(String str);

	void onHttpFailure(int code);
}
