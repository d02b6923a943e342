/*
 * Binds a phone number to the current user in two server round trips: the verify button sends the
 * number to request an SMS code and starts a 60-second countdown, and the bind button submits the
 * number and the code for checking. One Timer, scheduled in onCreate, ticks every second on its
 * own thread. It only decrements remain_seconds while timer_running is set, and it posts each tick
 * to the main-thread handler, which relabels the verify button and re-enables it at zero. A
 * successful bind broadcasts two refresh intents, stores the phone in UserInfoS2C and closes the
 * screen, and onDestroy cancels the timer.
 */
package cn.selsafen.zhuanqian;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.comsg.prBaseActivity;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileActivity extends prBaseActivity implements View.OnClickListener {
	String name;
	Timer m_timer=null;
	int remain_seconds;
	boolean timer_running;
	/**
	 * Runs on the Timer thread for the activity's whole life. The tick value goes into arg1, but
	 * the handler reads the shared field remain_seconds rather than arg1.
	 */
	TimerTask task = new TimerTask(){
        public void run() {
        	if (timer_running) {
        		remain_seconds--;
        		Message message = new Message();
    			message.what = 1;
    			message.arg1 = remain_seconds;
    			handler.sendMessage(message);
        	}
         }
    };
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile);
		
    	ImageView iv_arrow = (ImageView)findViewById(R.id.iv_arrow);
    	iv_arrow.setOnClickListener(this);
    	TextView tv_title = (TextView)findViewById(R.id.tv_title);
    	tv_title.setText("绑定手机");
    	
    	Button bt_verify = (Button)findViewById(R.id.bt_verify); 
		bt_verify.setOnClickListener(this);
    	
		Button btn_bind = (Button)findViewById(R.id.btn_bind); 
		btn_bind.setOnClickListener(this);
		
    	timer_running = false;
		m_timer = new Timer();
    	// The first tick comes after 1 s and then one every 1 s; ticks before a verify click do
    	// nothing because timer_running starts false.
    	m_timer.schedule(task, 1000, 1000);
    	
	}
    
    public void onDestroy()  {
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_verify:
			EditText edt_mobile=(EditText)findViewById(R.id.edt_mobile);
			String mobile = edt_mobile.getText().toString().trim();
			if (mobile.length() == 0) {
				Toast.makeText(MobileActivity.this, "请输入您的手机号！", Toast.LENGTH_SHORT).show();
			}
			else {
				// The button stays disabled until the handler sees the count reach 0. For example,
				// after 60 is set, the next tick shows 59, and the button comes back about 60
				// ticks later.
				view.setEnabled(false);
				bind_step1(mobile);
				// run timer
				timer_running = true;
				remain_seconds = 60;
			}
			break;
		case R.id.btn_bind:
			edt_mobile = (EditText) findViewById(R.id.edt_mobile);
			String mobile_code = edt_mobile.getText().toString().trim();
			if (mobile_code.length() == 0) {
				Toast.makeText(MobileActivity.this, "请输入您的手机号！", Toast.LENGTH_SHORT).show();
			}
			else {
				EditText edt_verify = (EditText) findViewById(R.id.edt_verify);
				String verifycode = edt_verify.getText().toString().trim();
				if (verifycode.length() == 0) {
					Toast.makeText(MobileActivity.this, "请输入验证码！", Toast.LENGTH_SHORT).show();
				}
				else {
					bind_step2(mobile_code, verifycode);
				}
			}
			break;
		case R.id.iv_arrow:
			finish();
		default:
			break;
		}
	}
	private void bind_step2(String mobile_code, String verifycode) {
		NetManager mNM = new NetManager();
	    mNM.verify(verifycode, mobile_code, UserInfoS2C.getUserId(), this, new IHttpRequestCallback() {
			
			@Override
			public void onHttpSuccess(String responseString) {
				// Both codes start at -1, so an unparseable body or a missing "code" key counts as
				// failure. With no errcode this shows the generic error toast with an empty
				// message.
				int code = -1;
				int errcode = -1;
				String errmsg = "";
			
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					if (jsonObject != null) {
						if (jsonObject.has("code"))
							code=jsonObject.getInt("code");
				
						if (jsonObject.has("errcode")) {
							errcode = jsonObject.getInt("errcode");
							errmsg = jsonObject.getString("message");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final int fcode = code;
				final int ferrcode = errcode;
				final String ferrmsg = errmsg;
			

				// Toasts, broadcasts and finish() are posted to the UI thread, because this
				// callback's thread is not assumed.
				MobileActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (fcode != 0) {
							if (ferrcode == 30012)
								Toast.makeText(MobileActivity.this, "验证码超时!", Toast.LENGTH_SHORT).show();
							else if (ferrcode == 30013)
							    Toast.makeText(MobileActivity.this, "验证码错误!", Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(MobileActivity.this, "发生错误："+ferrmsg, Toast.LENGTH_SHORT).show();
						}
						else {
							// Other screens that listen for these actions can refresh their bind
							// state and user data before this one closes.
							Intent intent = new Intent("USER_BIND_REFRESH");
							sendBroadcast(intent);
							Intent intent2 = new Intent("USER_DATA_REFRESH");
							sendBroadcast(intent2);
							EditText edt_mobile = (EditText) findViewById(R.id.edt_mobile);
							// The number is read from the field at success time, not taken from
							// the value that was submitted.
							UserInfoS2C.setPhone(edt_mobile.getText().toString());
							
							Toast.makeText(MobileActivity.this, "正确绑定!", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
					
			}
			
			@Override
			public void onHttpFailure(int code) {
				
			}
		});
		
	}
	private void bind_step1(String mobile_code) {
		NetManager mNM = new NetManager();
		mNM.sms(mobile_code, UserInfoS2C.getUserId(), this, new IHttpRequestCallback() {
			@Override
			public void onHttpSuccess(String responseString) {
				int code = -1;
			
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					if (jsonObject != null) {
						// getInt is used without has(), so a missing "code" throws, is caught, and
						// leaves code at -1. The result is only logged, and the countdown runs
						// either way.
						code=jsonObject.getInt("code");
				
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d("sms", "code="+code);
				
			}
			
			@Override
			public void onHttpFailure(int code) {
				
			}
		});
	
	}
	
	/**
	 * The handler is built during construction on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	final Handler handler = new Handler (){
		public void handleMessage(Message msg) {	
			switch (msg.what) {
			case 1:
				// At 0 (or below, when ticks ran ahead of this handler) the button is re-enabled
				// with its label, and ticking stops until the next verify click.
				if (remain_seconds <= 0) {
					Button bt_verify = (Button) findViewById(R.id.bt_verify);
					bt_verify.setEnabled(true); 
					bt_verify.setText(R.string.get_code);
					timer_running = false;
				}
				else
				{
					Button bt_verify = (Button) findViewById(R.id.bt_verify);
					// Shows the bare count, for example "59", in place of the button's label.
					bt_verify.setText(""+remain_seconds);
				}
				break;
			
			default:
				break;
			}

			// 处理消息
			super.handleMessage(msg);
		}
	};

}
