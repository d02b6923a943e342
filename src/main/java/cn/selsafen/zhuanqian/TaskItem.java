/*
 * Represents one advertised install-and-try task in a list. It is built from a server task record,
 * downloads its icon, and queues tracking URLs onto a shared report thread at each stage: view,
 * click, download start and end, install, and task finish. Tracking URLs get an ext query
 * parameter carrying the click id once it is known, while the jump URL carries touch coordinates
 * instead. onItemClick drives the flow: a tap on an uninstalled app starts a download and records
 * the package in userInfo preferences, a tap on an installed app opens it, and once the adapter's
 * countdown ends the next tap reports completion and clears the tracked state.
 */
package cn.selsafen.zhuanqian;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.DownloadFileJson;
import cn.selsafen.zhuanqian.network.DownloadTaskS2C;
import cn.selsafen.zhuanqian.network.HttpReportThread;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

class TaskItem{
	public boolean expanded;
	double mValue;
	String appname;
	Integer appsize;   //大小
	String packagename;  //包名
	private final Activity mActivity;
	/**
	 * Set once the app has been opened from this item; after that, taps take the completion branch
	 * of onItemClick.
	 */
	public boolean mFinished;
	String url;
	public String mApkFilename;
	public boolean mHideButton;
	int mIcon;
	/**
	 * Touch coordinates recorded by setxy and sent as JSON in the ext parameter of the jump URL
	 * built by replace_macro with style 2.
	 */
	private int x_down = 0;
	private int y_down = 0;
	private int x_up = 0;
	private int y_up = 0;
	/**
	 * Guards report_install so its URLs are queued at most once per item.
	 */
	public boolean mInstalled;
	DownloadTaskS2C.materialclass advertitem;
	/**
	 * Null until analysefilename parses a successful response; while null, tracking URLs get an
	 * empty ext value and #CLICKID# stays in the jump URL.
	 */
	String clickid;
	Bitmap applogo;       //应用图标
	
	private TaskItem() {
		mActivity = null;
	}

	static final int NO_ID = 0;
	static final int REPLACE_ID = 1;
	static final int APPEND_ID = 2;
	protected TaskItem(final Activity activity, final BaseAdapter adapter, DownloadTaskS2C.materialclass item) {
		mActivity = activity;
		mIcon = R.mipmap.yizhuanqian;
		mValue = item.income;
		expanded = false;
		appname = item.appName;
		url = item.curl;
		// An empty string makes replace_macro build a jump URL such as ?ext= followed by the
		// coordinates, instead of passing null through.
		if(url == null)
			url = "";
		appsize = item.apk_info.size;
		packagename = item.apk_info.packagename;
		// A missing package name is replaced by '#' plus the MD5 of the app name, so every item
		// still has a non-empty key for the per-package flag written by itemfinish.
		if(packagename == null || packagename.length() == 0){
			packagename = '#' + CommonUtils.md5(appname);
		}
		mApkFilename = null;
		mHideButton = false;
		mInstalled = false;
		advertitem = item;
		clickid = null;
		
		//加载要显示的icon
		NetManager.downloadFile(item.icon, TaskAdapter.generateLocalFileName(5), activity.getFilesDir().getAbsolutePath(),new IHttpRequestCallback(){

			// The bitmap is decoded and the list redrawn on the UI thread; view impressions are
			// reported only after the icon loads, so a failed icon download sends none of them.
			@Override
			public void onHttpSuccess(final String filename){
				activity.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						applogo = BitmapFactory.decodeFile(filename);
						adapter.notifyDataSetChanged();
						//上报资源曝光
						report_views();
					}
				});
			}

			@Override
			public void onHttpFailure(int errorId) {
				Log.e("DownloadLogo", " error=" + errorId);
			}
		
		});
		
	}

	/**
	 * Coordinates are only updated while the item is collapsed; once expanded is true, the earlier
	 * values are kept.
	 */
	public void setxy(int x_down, int y_down, int x_up, int y_up){
		if(!expanded){
			this.x_down = x_down;
			this.y_down = y_down;
			this.x_up = x_up;
			this.y_up = y_up;
		}
	}
	/**
	 * Chooses & or ? by whether a query string already exists; for example a/b becomes a/b?ext=
	 * when no click id is known, and a/b?x=1 becomes a/b?x=1&ext= followed by the click id JSON
	 * once it is.
	 */
	private String replace_macro_ex(String url){
		String ext = "";
		if(clickid != null){
			ClickIDC2S clickIdC2S = new ClickIDC2S(clickid);
			ext = clickIdC2S.toJson();
		}
		if(url.contains("?")){
			url += ("&ext=" + ext);
		}else{
			url += ("?ext=" + ext);
		}

		return url;
	}
	/*
	 * 0为展示上报
	 * 1为点击、下载、安装等上报
	 * 2是跳转
	 */
	private String replace_macro(String url, int style){
		// Null URLs pass through unchanged; styles 0 and 1 (reports) get the click id JSON, any
		// other style (2 for the jump link) gets #CLICKID# substituted and the touch coordinate
		// JSON appended.
		if(url != null) {
			if (0 == style || 1 == style) {
				url = replace_macro_ex(url);
			} else {
				if (url.contains("#CLICKID#")) {
					if (clickid != null)
						url = url.replace("#CLICKID#", clickid);
				}

				ClickXYC2S clickXYC2S = new ClickXYC2S(x_down, y_down, x_up, y_up);
				String ext = clickXYC2S.toJson();

				if (url.contains("?")) {
					url += ("&ext=" + ext);
				} else {
					url += ("?ext=" + ext);
				}
			}
		}
		return url;
	}


	/**
	 * Queues every impression URL; called from the icon download callback.
	 */
	private void report_views() {
		if(advertitem != null){
			List<String> views = advertitem.views;
			if(views != null){
				for(String url : views){
					HttpReportThread.getInstance().addUrl(replace_macro(url,0));
				}
			}
		}
	}
	
	public void report_click() {
		if(advertitem != null){
			List<String> clicks = advertitem.clicks;
			if(clicks != null){
				for(String url : clicks){
					HttpReportThread.getInstance().addUrl(replace_macro(url,1));
				}
			}
		}
	}
	
	public void report_downloadstart(){
		if(advertitem != null){
			List<String> check_downloads = advertitem.check_downloads;
			if(check_downloads != null){
				for(String url : check_downloads){
					HttpReportThread.getInstance().addUrl(replace_macro(url,1));
				}
			}
		}
	}
	
	public void report_downloadfinish(){
		if(advertitem != null){
			List<String> check_downloadeds = advertitem.check_downloadeds;
			if(check_downloadeds != null){
				for(String url : check_downloadeds){
					HttpReportThread.getInstance().addUrl(replace_macro(url,1));
				}
			}
		}
	}
	
	public void report_install() {
		if(advertitem != null && !mInstalled){
			//安装成功
			List<String> check_installs = advertitem.check_installs;
			if(check_installs != null){
				for(String url : check_installs){
					HttpReportThread.getInstance().addUrl(replace_macro(url,1));
				}
			}
			mInstalled = true;
		}
	}
	
	/**
	 * Unlike report_install this is not guarded, so each tap that opens the installed app queues
	 * these URLs again.
	 */
	public void report_installed() {
		if(advertitem != null){
			List<String> check_installeds = advertitem.check_installeds;
			if(check_installeds != null){
				for(String url : check_installeds){
					HttpReportThread.getInstance().addUrl(replace_macro(url,1));
				}
			}
		}
	}
	
	public void report_taskfinish() {
		if(advertitem != null){
			List<String> check_taskfinish = advertitem.check_taskfinish;
			if(check_taskfinish != null){
				for(String url : check_taskfinish){
					HttpReportThread.getInstance().addUrl(replace_macro(url,1));
				}
			}
		}
	}
	
	/**
	 * Reads the response file as UTF-8 JSON; on ret 0 it stores the click id for later reports and
	 * returns the destination link, otherwise null. An unreadable file leaves the text empty,
	 * which Gson parses to null, so the result is null too.
	 */
	public String analysefilename(String filename) {
		String filepath = null;
		String advertData = "";
		try {
			File file = new File(filename);  
			InputStream in = new FileInputStream(file);  
			// available() is taken as the whole file length, and a single read is expected to fill
			// the buffer.
			int length = in.available();  
			byte bytes[]=new byte[length];  
			in.read(bytes);  
			in.close(); 
			advertData = new String(bytes,"UTF-8");
		} catch (IOException e) {
		}
		if(advertData != null){
			Gson gson = new Gson();
			DownloadFileJson json = gson.fromJson(advertData, DownloadFileJson.class);
			if(json != null){
				if(json.ret == 0){  //表正常点击
					clickid = json.data.clickid;
					filepath = json.data.dstlink;
				}
			}
		}
		return filepath;
	}

	/**
	 * Returns false only when a download was started, and true when the app was opened or the tap
	 * was handled in the finished state.
	 */
	public boolean onItemClick(final View view, Context mContext, itemevent adapter) 
	{
		// While the adapter's countdown is positive the tap only shows a wait message; at zero it
		// reports completion, refreshes the balance and installed app list, and marks the package
		// finished in preferences.
		if(mFinished)
		{
			if(adapter.getremain_seconds() > 0)
				Toast.makeText(mContext, "体验 3分钟还没结束，请稍候！", Toast.LENGTH_SHORT).show();
			else {				//体验期已到，查询用户数据、奖励记录，软件列表上传
				Toast.makeText(mContext, "奖励已经上报，请进行其它任务！", Toast.LENGTH_SHORT).show();
				expanded = false;
				mHideButton = true;
				report_taskfinish();
				NetManager.queryremains(UserInfoS2C.getUserId(), mContext);
				new NetManager().postlocalapplist(UserInfoS2C.getUserId(), mContext);
				adapter.refresh();
				itemfinish(true);
			}
		} else {
			//如果程序已经下载，直接运行程序，运行体验。
			String packagename = TaskAdapter.apkInfo(mApkFilename, mContext);
			if(packagename == null || packagename.length() == 0){
				packagename = this.packagename;
			}
			if (packagename != null && packagename.length() > 0 && CommonUtils.isAppInstalled(mContext, packagename)) {                
				TaskAdapter.openApp(this, mContext);
				mFinished = true;
				report_installed();	//上报安装成功
				//记录要跟踪运行这个app了
				adapter.startrun();
				return true;
			} else {
				// Style 2 builds the jump URL with the touch coordinates; a down.txt asset, when
				// bundled, replaces it entirely.
				String downloadUrl = replace_macro(url,2);
				try {	//如果存在本地文件，优先使用。
					InputStream is = mContext.getAssets().open("down.txt");
					int size = is.available();

					// Read the entire asset into a local byte buffer.
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close(); 

					downloadUrl = new String(buffer, "UTF-8");
				}  catch (IOException e) {
				}	
				
				// The download starts first, then click URLs are queued, then the package is saved
				// as current_packagename for tracking.
				adapter.downloadapk(this, downloadUrl);
				report_click();	//上报点击事件
				itembegin();	//记录要跟踪运行这个app了
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Stores the current time in milliseconds as a decimal string; itemfinish clears it.
	 */
	public static void waitingreward(Context mActivity) {
		SharedPreferences mSharedPreferences = mActivity.getSharedPreferences( "userInfo", Context.MODE_PRIVATE  );
		SharedPreferences.Editor edit = mSharedPreferences.edit(); 
		Date date = new Date();
    	edit.putString("waitingreward",date.getTime()+"");   //记录开始等待领取奖励的时间
		edit.commit(); 	
	}

	private void itembegin() {
		SharedPreferences mSharedPreferences = mActivity.getSharedPreferences( "userInfo", Context.MODE_PRIVATE  );
		SharedPreferences.Editor edit = mSharedPreferences.edit(); 
		edit.putString("current_packagename", packagename);     //记录需要跟踪的packagename	
		edit.commit(); 
	}
	/**
	 * Clears the tracked package, APK name and waiting timestamp, and sets this package's own key
	 * to YES when finished or to empty otherwise; commit writes synchronously.
	 */
	protected void itemfinish(boolean finished) {
		SharedPreferences mSharedPreferences = mActivity.getSharedPreferences( "userInfo", Context.MODE_PRIVATE  );
		SharedPreferences.Editor edit = mSharedPreferences.edit(); 
		edit.putString("current_packagename", "");      //从配置文件中删除该app需要跟踪的packagename
		edit.putString("apkfilename", "");
    	edit.putString("waitingreward", "");
		if(finished)
		{
			edit.putString(packagename, "YES");
		} else {
			edit.putString(packagename, "");
		}
		edit.commit(); 
	}
	
	/**
	 * Callbacks supplied by the owning adapter: remaining trial seconds, starting a download,
	 * refreshing the list and starting the run timer.
	 */
	interface itemevent{
		int getremain_seconds();
		void downloadapk(TaskItem item, String filepath);
		void refresh();
		void startrun();
	}
}
