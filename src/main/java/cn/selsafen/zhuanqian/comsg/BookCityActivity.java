/*
 * Specializes the browser activity for a single start page: the home URL comes from a bundled
 * properties file and can be replaced from preferences when another screen returns. It keeps an
 * in-memory history list shown as a filtered drop-down under the address field, and it forwards
 * results from the setting and verification screens into page JavaScript. A full-screen popup
 * fades its logo before dismissing. Static helpers save a screenshot and decode a compact bitmap,
 * and a background task fetches the HTTP status of a URL into a field.
 */
package cn.selsafen.zhuanqian.comsg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Timer;

public class BookCityActivity extends BrowserActivity{

	/**
	 * Name checked under the HappyReader folder of external storage by onStart and onStop.
	 */
	private final String fileName = "history.txt";
	private File file;
	ArrayList<HashMap<String, String>> itemList;
	
	protected Properties prop = new Properties();
	private SharedPreferences mSharedPreferences;
	private static class MainInfo{
		/**
		 * Static, so it is shared by every instance; getHomepage and onActivityResult overwrite
		 * it.
		 */
		public static String homepage = "http://m.baidu.com";
	};
	
	/**
	 * Request codes differ, but both result codes are 1, so onActivityResult needs the request
	 * code to tell the cases apart.
	 */
	private static class Tools{
		public static int request_HOMEPAGE = 1;
		public static int request_setting_jiugongge = 2;
		public static int result_setting_jiugongge = 1;
		public static int request_verify_jiugongge = 3;
		public static int result_verify_jiugongge = 1;
	};
	
	/**
	 * Loads the properties file from the class path into prop and reads its homepage key;
	 * mSharedPreferences is also set here, and onActivityResult depends on it. If loading throws,
	 * the exception is printed and the key is read from whatever prop holds.
	 */
	@Override
	protected String getHomepage() {
		InputStream in = BookCityActivity.class.getResourceAsStream("/assets/config.properties"); 
		try {
			prop.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		mSharedPreferences = getSharedPreferences( "userInfo", MODE_PRIVATE  );	
		MainInfo.homepage = getConfigValue("homepage");
		return MainInfo.homepage;
	}
	@Override
	protected void setSplashImage() {
	}
	/*屏幕截图函数
	 * 将屏幕截图保存
	 * @param activity
	 * @param fileNameString 要保存的文件名，如"checkProgram1.png"
	 * */
	public static void GetandSaveCurrentImage(Activity activity,String fileNameString)  //传递参数时要加后缀名.png
	{    
		// Takes the decor view's drawing cache, so the saved image is what is currently drawn, and
		// writes it as PNG under AndyDemo/ScreenImage in the path from getSDCardPath.
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight(); 

		Bitmap Bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		View m =activity.getWindow().getDecorView();
		m.setDrawingCacheEnabled(true);
		Bmp = m.getDrawingCache();
		
		String SavePath = getSDCardPath(activity)+"/AndyDemo/ScreenImage/";
		try 
		{
			File path = new File(SavePath);
            //文件 
            String filepath = SavePath + fileNameString;
            File file = new File(filepath);
            if( !path.exists())                            //若不存在，创建目录
            {
                path.mkdirs();
            }
            if( !file.exists() )                            //若不存在，创建文件
            {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            
            if( null != fos )
            {
                // PNG is lossless, so the quality value of 90 has no effect.
                Bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();    
                Toast.makeText(activity, "截屏文件已保存至" + SavePath, Toast.LENGTH_LONG).show();
            }
        } catch(Exception e) 
		{
            e.printStackTrace();
        }
	}
	
	/**
	 *	获取SD卡根目录，SD卡不可用时返回应用文件目录<br>
	 *  context 上下文
	 */
	private static String getSDCardPath(Context context){
	    // Uses external storage only when it is mounted read-write; otherwise falls back to the
	    // app's internal files directory.
	    boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	   
	    String sdDir;
	     if (exist) {
	         sdDir = Environment.getExternalStorageDirectory().toString();
	     }else{
	    	 sdDir = context.getFilesDir().getAbsolutePath();
	     }
	         
	    return sdDir;
	}
	//获取配置项的值
	public String getConfigValue(String key) { 
		// Values are trimmed, so spaces around a value in the properties file are dropped.
		return prop.getProperty( key ).trim();
	}
	
	public static Bitmap readBitMap( Context context , int resId)                //根据图标id读入图标
	{
		Bitmap bitmap ;
		BitmapFactory.Options opt = new BitmapFactory.Options();                //定义图像选项值
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 100 by 100 image takes
		// 20,000 bytes rather than 40,000, at the cost of any alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		InputStream is = context.getResources().openRawResource( resId );        //获得图片的原始数据
		bitmap = BitmapFactory.decodeStream(is, null, opt);                        //按照opt指定的选项decode出新的资源
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	@Override
	protected void gotohome() {
		super.gotohome();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("书城：横竖屏切换");
		super.onConfigurationChanged(newConfig);
	}

	private ListView lv;
	ArrayAdapter<String> adapter;
	private ArrayList<String> items = new ArrayList<String>();
	private String[] itemArray = new String[0]; 
	
	@Override
	protected void onStart() {
		super.onStart();
		fileIsExists(fileName);
	}
	@Override
	protected void onStop() {
		super.onStop();
		fileIsExists(fileName);
	}
	/**
	 * Creates the HappyReader folder and an empty file in it when missing; the File is returned
	 * even if creation threw, with the error only printed.
	 */
	public File createFileByName(String fileName){
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "HappyReader" + File.separator + fileName;
		File dir = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "HappyReader");
		if(!dir.exists()){
			dir.mkdirs();
		}
		File file = new File(filePath);  //如果文件不存在
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return file; 
	}
	
	/**
	 * True only when the named file exists under HappyReader on external storage; any exception
	 * yields false.
	 */
	public boolean fileIsExists(String string){
		try{
			String f = Environment.getExternalStorageDirectory().getAbsolutePath()+"/HappyReader/"+string;
			File fi = new File(f);
			if(fi.exists()){
				return true;
			}
		}
		catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{	
		// The homepage request reloads on any result code: it uses the saved homepage, or keeps
		// the current one when none is saved, then updates the address field and loads it.
		if(requestCode == Tools.request_HOMEPAGE)
		{
			MainInfo.homepage = mSharedPreferences.getString( "homepage", MainInfo.homepage );   
			getEditText().setText(MainInfo.homepage);
			WebView webView = (WebView) findViewById(R.id.bookcityView);
			webView.loadUrl(MainInfo.homepage);
		}
		if (requestCode == Tools.request_setting_jiugongge && resultCode == Tools.result_setting_jiugongge) {
			((WebView) findViewById(R.id.bookcityView)).loadUrl("javascript:onSetJiugongge()");
		}
		// 从网站上验证账户
		
		if (requestCode == Tools.request_verify_jiugongge && resultCode == Tools.result_verify_jiugongge) {

			// Values are escaped before being placed in single-quoted JavaScript arguments; a null
			// extra becomes the text null through string concatenation.
			String account = data.getStringExtra("account");
			String password = data.getStringExtra("password");
			WebView webView = (WebView) findViewById(R.id.bookcityView);
			webView.loadUrl("javascript:onVerifyJiugongge('" + jsEscape(account) + "','" + jsEscape(password) + "')");
		}
	}
	// 转义后放入JavaScript单引号字符串
	private static String jsEscape(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first so those added for quotes and line breaks are not doubled
		// again; for example it's becomes it\'s and a\b becomes a\\b.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	@Override
	protected void insertHistoryRecord(String url) {
		// New URLs go to the front, so the newest comes first; a repeated URL keeps its old
		// position.
		if(!items.contains(url))
		{
			items.add(0, url);
		}
	}
	
	@Override
	public void showHistoryRecord() 
	{
		lv = (ListView)findViewById(R.id.list_view_search);
		// The adapter gets an array snapshot of items, so URLs added later appear only after this
		// method runs again.
		itemArray = items.toArray(itemArray); 
		//创建一个适配器
		adapter = new ArrayAdapter<String>(this,R.layout.list_view_search_item,
				R.id.history_record_name, itemArray);	
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView tv = (TextView)view.findViewById(R.id.history_record_name);
				String itemstr = tv.getText().toString();
				getEditText().setText(itemstr);		
			}		 
		});	
		
		//添加EditText的内容动态作用到List上
		getEditText().addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change in the address text filters the history list through the adapter's
				// filter.
				adapter.getFilter().filter(s);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
	
	}

	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		
	}
	
	private Timer timer; 
	private int countOfShowAd = 0;
	@SuppressLint("SetJavaScriptEnabled") 
	private void showBookCityAd() {
		// From the second call on, the timer is cancelled before the counter increases.
		if (countOfShowAd >= 1) {
			timer.cancel();
		}
		countOfShowAd++;

	}

		 private int responseCode= 0;
	/**
	 * Runs only when a network is connected; the URL goes in the third slot because doInBackground
	 * reads params[2].
	 */
	public void beforeSendRequest(String mUrl){
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
       
       if (networkInfo != null && networkInfo.isConnected()) {

    	   new GetResponseHeader().execute(null,null,mUrl);

       }
       
	}
	private class GetResponseHeader
    extends AsyncTask<Object, Object, String> { 

   @Override
   protected String doInBackground(Object... params) {   
	   try {
			getResponseStateCode((String) params[2]);
   		} catch (IOException e) {
   			e.printStackTrace();
   		}
	   return null;
   }

   @Override
   protected void onPostExecute(String result) {
	   if(responseCode==200){
      }
   }
	}
	
	/**
	 * Sends a GET with a 15-second connect timeout and stores the status code in responseCode,
	 * which onPostExecute compares with 200 once the background work ends.
	 */
	private void getResponseStateCode(String myurl) throws IOException{
		HttpURLConnection conn = null;
		try {
			URL url = new URL(myurl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000/* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// 开始查询
			conn.connect();
			int response = conn.getResponseCode();
			
			responseCode = response;
		} finally {
			conn.disconnect();
		}
			
	}
	
	
	
	@Override
	protected void showToolbar()
	{
		// Shows the navigation buttons and hides the search and clear buttons and the history
		// list.
		findViewById(R.id.stop).setVisibility(View.VISIBLE);
		findViewById(R.id.homepage).setVisibility(View.VISIBLE);
		findViewById(R.id.go_back).setVisibility(View.VISIBLE);
		findViewById(R.id.go_forward).setVisibility(View.VISIBLE);
		findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		
		findViewById(R.id.searchbtn).setVisibility(View.GONE);
		findViewById(R.id.deletebtn).setVisibility(View.GONE);
        findViewById(R.id.list_view_search).setVisibility(View.GONE);
	}
	/**
	 * Passes the resend message to its target, so the form is posted again without asking the
	 * user.
	 */
	public void onFormResubmission(WebView view, Message dontResend,  
            Message resend) {  
        // 这里就默认是用户点击重新发送数据按钮了  
        resend.sendToTarget();  
    }
	
	private PopupWindow pop = null;
	@Override
	void popupwindow_show() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate( R.layout.pop_browser,null);

		// A full-screen, focusable popup anchored at the top-left corner of rl_main.
		pop = new PopupWindow( view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true );
		
		setSplashImage();
		pop.setBackgroundDrawable( new BitmapDrawable() );
		pop.setOutsideTouchable( true );
		pop.setFocusable( true );

		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rl_main);//要浮出显示Popupwindow的控件  
		pop.showAtLocation(relativeLayout, Gravity.LEFT|Gravity.TOP, 0, 0);  
	}
	private AlphaAnimation mHideAnimation = null;
	@Override
	void popupwindow_hide() {
		// Does nothing when no popup is showing; otherwise hides the logo and runs a one-second
		// fade from opaque to transparent, which dismisses the popup and clears pop when it ends.
		if(pop != null)
		{
			ImageView ivLogo = (ImageView)pop.getContentView().findViewById(R.id.iv_logo);
			ivLogo.setVisibility(View.GONE);  
			
	        // A fade still running from an earlier call is cancelled before the new one replaces
	        // it.
	        if (mHideAnimation != null) {  
	            mHideAnimation.cancel();  
	        }  
	        mHideAnimation = new AlphaAnimation(1.0f, 0.0f);  
	        mHideAnimation.setDuration(1000);  
	        // setFillAfter keeps the view transparent after the fade instead of letting it snap
	        // back.
	        mHideAnimation.setFillAfter(true);  
	        mHideAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {  
	  
	            @Override  
	            public void onAnimationStart(Animation animation) {  
	  
	            }  
	  
	            @Override  
	            public void onAnimationRepeat(Animation animation) {  
	            }  
	  
	            @Override  
	            public void onAnimationEnd(Animation animation) {  
	            	pop.dismiss();
	            	pop = null;
	            }  
	        });  
	  
	        ivLogo.startAnimation(mHideAnimation); 

		}
	}
}
