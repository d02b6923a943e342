/*
 * Keeps one process-wide user profile in a static instance. The instance can be filled from a JSON
 * server reply, from explicit field values, or lazily from the "userInfo" preferences, and save
 * writes it back there. The first JSON reply builds the instance. Later replies and bind replies
 * go through copydata, which merges only their non-null fields, so a partial reply keeps earlier
 * values. getUserId and hasPhone guard against a missing user, while getOpenId, getToken and save
 * expect one to exist already.
 */
package cn.selsafen.zhuanqian.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import cn.selsafen.zhuanqian.TaskAdapter;

import com.google.gson.Gson;

import java.util.List;

public class UserInfoS2C {
	public String id;
	public String nickname;
	public String headimgurl;
	public String openid;
	public String unionid;
	public String refresh_token;
	
	public int sex;  // 用户的性别
	public String language;  //用户的语言
	public String city;  //用户所在城市
	public String province;  //用户所在省份
	public String country;  //用户所在国家
	public List<String> privilege;

	public String phone;
	
	/**
	 * The shared profile; it stays null until a create method runs or getUserId(Activity) finds a
	 * stored user id.
	 */
	static protected UserInfoS2C instance;
	/**
	 * Downloads imgUrl to a generated name in the activity's private files directory. Decoding and
	 * setting the bitmap are posted with runOnUiThread because an ImageView may only be changed on
	 * the UI thread. A failure is only logged with its code.
	 */
	public static void displayusericon(final String imgUrl,final Activity mActivity,final ImageView iv_usericon){
		NetManager.downloadFile(imgUrl, TaskAdapter.generateLocalFileName(5), mActivity.getFilesDir().getAbsolutePath(), new IHttpRequestCallback() {
			@Override
			public void onHttpSuccess(final String filename) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap usericon=BitmapFactory.decodeFile(filename);							
						iv_usericon.setImageBitmap(usericon);
					}
				});
			}
			
			@Override
			public void onHttpFailure(int code) {
				Log.e("DownloadLogo", " error="+code);
			}
		});

	}
	/**
	 * Uses the head image URL of the current user and does nothing when no user is loaded.
	 */
	public static void displayusericon(Activity mActivity,ImageView iv_usericon){
		if(instance!=null){
			String imgUrl=instance.headimgurl;
			displayusericon(imgUrl,mActivity,iv_usericon);
		}
	}
	/**
	 * Returns "0" as the id when no user is loaded, the same value getUserId(Activity) uses for
	 * "no stored user".
	 */
	public static String getUserId(){
		if(instance==null)
			return "0";
		else
			return instance.id;
	}
	public static void setPhone(String num){
		if(instance!=null)
			instance.phone=num;
	}
	/**
	 * A phone counts only with at least 11 characters; for example, a 10-character number gives
	 * false.
	 */
	public static boolean hasPhone(){
		return instance!=null&&instance.phone!=null&&instance.phone.length()>=11;
	}
	/**
	 * When no instance exists, restores the user from the "userInfo" preferences. A stored id of 0
	 * returns "0" without creating a user. Restored fields default to empty strings rather than
	 * null, so a later save writes them back.
	 */
	public static String getUserId(Activity mActivity){
		if(instance==null){
			SharedPreferences mSharedPreferences=mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);				
			int user_id=CommonUtils.getUserId(mSharedPreferences);
			if(user_id==0)
				return "0";
			else{
				String headimgurl=mSharedPreferences.getString("headimgurl", "");
				String nickname=mSharedPreferences.getString("nickname", "");
				String openid=mSharedPreferences.getString("openid", "");
				String unionid=mSharedPreferences.getString("unionid", "");
				String refresh_token=mSharedPreferences.getString("refresh_token","");
				UserInfoS2C.createUserInfoS2C(user_id+"",nickname,headimgurl,openid,unionid,refresh_token);
			}
		}
		
		// Reached with an existing instance, or one just rebuilt from preferences.
		return instance.id;
	}
	public static String getOpenId(){
		return instance.openid;
	}
	public static String getToken(){
		return instance.refresh_token;
	}
	public static boolean hasUser(){
		return instance!=null;
	}
	protected UserInfoS2C(){
		
	}
	/**
	 * The first call sets instance to the parsed object. If parsing yields null, the error and the
	 * raw text go to CommonUtils.wf1 and null is returned. Later calls merge into the existing
	 * object instead of replacing it, so the same instance is kept.
	 */
	public static UserInfoS2C createUserInfoS2C(String jsonString){
		if(instance==null){
			instance = new Gson().fromJson(jsonString,UserInfoS2C.class);
			if(instance==null){
				CommonUtils.wf1("createUser error!");
				CommonUtils.wf1(jsonString);
			}
		}else{
			UserInfoS2C temp = new Gson().fromJson(jsonString,UserInfoS2C.class);
			UserInfoS2C.copydata(temp);
		}
		return instance;
	}
	/**
	 * Caller must have a non-null instance. Only non-null fields overwrite: a reply without phone
	 * keeps the current phone. sex, language, city, province, country and privilege are never
	 * merged.
	 */
	protected static void copydata(UserInfoS2C temp){
		// an empty reply, or a bind reply without data, changes nothing
		if(temp == null)
			return;
		if(temp.id !=null)
			instance.id = temp.id;
		if(temp.nickname !=null)
			instance.nickname = temp.nickname;
		if(temp.headimgurl !=null)
			instance.headimgurl = temp.headimgurl;
		if(temp.openid !=null)
			instance.openid = temp.openid;
		if(temp.unionid !=null)
			instance.unionid = temp.unionid;
		if(temp.refresh_token !=null)
			instance.refresh_token = temp.refresh_token;
		if(temp.phone !=null)
			instance.phone = temp.phone;
		
	}
	/**
	 * Overwrites all six fields, nulls included; phone and the location fields are left as they
	 * were.
	 */
	public static UserInfoS2C createUserInfoS2C(String user_id,String nickname,String headimgurl,String openid,String unionid,String refresh_token){
		if(instance==null)
			instance=new UserInfoS2C();
		instance.id=user_id;
		instance.nickname=nickname;
		instance.headimgurl=headimgurl;
		instance.openid=openid;
		instance.unionid=unionid;
		instance.refresh_token=refresh_token;
		return instance;
	}
	/**
	 * Uses the keys that getUserId(Activity) reads back. openid, unionid and refresh_token are
	 * skipped when null, so values already stored under those keys stay. commit writes
	 * synchronously before returning.
	 */
	public static void save(Context mContext) {
		SharedPreferences mSharedPreferences=mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=mSharedPreferences.edit();
		edit.putString("user_id", ""+instance.id);
	 	edit.putString("nickname",instance.nickname);
	 	edit.putString("headimgurl", instance.headimgurl);
	 	if(instance.openid!=null)
	 		edit.putString("openid", instance.openid);
	 	if(instance.unionid!=null)
	 		edit.putString("unionid", instance.unionid);
	 	if(instance.refresh_token!=null)
	 		edit.putString("refresh_token",instance.refresh_token);

		edit.commit();
	}
	/**
	 * Parses the bind reply wrapper and merges its data field; a null data is ignored by copydata.
	 */
	public static void createUserBindS2C(String responseString) {
		
			UserBindS2C temp = new Gson().fromJson(responseString,UserBindS2C.class);
			if(temp!=null){
				copydata(temp.data);
			}
		
	}

}
