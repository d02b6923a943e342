/*
 * Withdrawal request screen: the user picks one of three amounts, enters a real name and an Alipay
 * account, and submits. The chosen amount lives in mwithdraw and is copied from the selected
 * button's Integer tag. onCreate preselects the first amount and Alipay, asks the server for the
 * three amounts to relabel the buttons, and hides the payment-mode choice. Submitting checks the
 * input, saves the name to the "userInfo" preferences it was prefilled from, disables the submit
 * button and sends the request; each response path re-enables the button. On success the screen
 * opens TixianActivity for a result, and when that returns result__TIXIAN it passes
 * result__REQUEST back and finishes.
 */
package cn.selsafen.zhuanqian;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.comsg.prBaseActivity;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;
import cn.selsafen.zhuanqian.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends prBaseActivity implements View.OnClickListener {
	boolean mFirstAction = true;
	/**
	 * Amount to withdraw, taken from the selected amount button's tag; anything below 0.01 is
	 * treated as no amount chosen.
	 */
	float mwithdraw = 0.0f;
	String m_name;
	/**
	 * Defaults to 0 (ALIPAY) and changes only through the payment-mode buttons in onClick.
	 */
	int paymode;
	RequestAdapter mAdapter;
	String m_name_ali;
	String mfromactivity ;
	final static int WEIXIN = 1;
	final static int ALIPAY = 0;
    
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request);
		mwithdraw = 0.0f;
		mAdapter = new RequestAdapter(this);
		ListView listview = (ListView) findViewById(R.id.lv_request);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				// Row 0 also starts WeChat binding before the adapter handles the click; other
				// rows go only to the adapter.
				if (i == 0)
					WX_Login();
				mAdapter.onItemClick(i);
				
			}
			
		});
		Button btn_tixian = (Button) findViewById(R.id.btn_tixian);
		btn_tixian.setOnClickListener(this);
		ImageView iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
		iv_arrow.setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("申请提现");
		
		Button btn_20yuan = (Button) findViewById(R.id.btn_20yuan);
		btn_20yuan.setOnClickListener(this);
		// The tag must be set before the performClick below, because onClick casts it to Integer.
		// The amounts 5, 30 and 100 are used until the server's list arrives.
		btn_20yuan.setTag(5);
		// Preselects the first amount; Withdraw_Setting moves mwithdraw to the server's amount for
		// whichever button is selected then.
		btn_20yuan.performClick();
		Button btn_50yuan = (Button) findViewById(R.id.btn_50yuan);
		btn_50yuan.setOnClickListener(this);
		btn_50yuan.setTag(30);
		Button btn_100yuan = (Button) findViewById(R.id.btn_100yuan);
		btn_100yuan.setOnClickListener(this);
		btn_100yuan.setTag(100);

		// The "from" extra decides in WX_Login whether this screen simply closes instead of
		// opening the WeChat screen.
		mfromactivity = this.getIntent().getStringExtra("from");
		
		SharedPreferences userInfo = getSharedPreferences("userInfo", MODE_PRIVATE);
		m_name = userInfo.getString("realname", "");
		EditText edt_name = (EditText) findViewById(R.id.edt_name);
		edt_name.setText(m_name);
		
		Button btn_alipay = (Button) findViewById(R.id.btn_alipay);
		btn_alipay.setOnClickListener(this);
		// Through onClick this sets paymode to ALIPAY and runs onchange_paymode, which fills in
		// the notice text, shows the account row and puts the adapter in Alipay mode.
		btn_alipay.performClick();
		
		Button btn_weixin = (Button) findViewById(R.id.btn_weixin);
		btn_weixin.setOnClickListener(this);
		
		NetManager.get_Withdraw_Limit(new IHttpRequestCallback(){
			@Override
			public void onHttpSuccess(String responseString) {
				try {
					JSONArray jsonArray = new JSONArray(responseString);
					// Only a list of exactly three entries is used; any other length keeps the
					// current labels and tags.
					if (jsonArray != null && jsonArray.length() == 3) {
						Integer s0 = (Integer) jsonArray.get(0);
						Integer s1 = (Integer) jsonArray.get(1);
						Integer s2 = (Integer) jsonArray.get(2);
						Withdraw_Setting(s0, s1, s2);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onHttpFailure(int code) {
				
			}
		});
		
		
		// soft keyboard
		softkeyboard();
	
		// hide the payment mode choice; only Alipay withdrawal is offered
		findViewById(R.id.tv_mode).setVisibility(View.GONE);
		findViewById(R.id.ll_mode).setVisibility(View.GONE);
		btn_tixian.setText("支付宝提现");
	}


	private void softkeyboard() {
		final LinearLayout mRootView = (LinearLayout) findViewById(R.id.ll_requestroot);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The height is read once here, and every later layout pass compares against this fixed
		// value.
		final int screenHeight = metrics.heightPixels;
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				//获取当前窗口实际的可见区域
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);
				// Example: screen height 1920 and visible bottom 1100 give a gap of 820, which is
				// above 150, so the header and list are hidden; a bottom of 1920 gives 0, so they
				// show again.
				int heightDiff = screenHeight - r.bottom;
				// a large gap below the visible area means the soft keyboard is shown
				if (heightDiff > 150) {
					onkeyboard_show();
		        } else {
					onkeyboard_hide();
		        }
		    }
		});
		
	}
	/**
	 * Called on every layout pass where the gap is small; setting the same visibility again is
	 * harmless.
	 */
	private void onkeyboard_hide() {
		TextView tv_header = (TextView) findViewById(R.id.tv_header);
		tv_header.setVisibility(View.VISIBLE);
		LinearLayout ll_request = (LinearLayout) findViewById(R.id.ll_request);
		ll_request.setVisibility(View.VISIBLE);
	}
	private void onkeyboard_show() {
		TextView tv_header = (TextView) findViewById(R.id.tv_header);
		tv_header.setVisibility(View.GONE);
		LinearLayout ll_request = (LinearLayout) findViewById(R.id.ll_request);
		ll_request.setVisibility(View.GONE);
	}
	/**
	 * Updates button labels and tags on the UI thread, and mwithdraw to the selected button's new
	 * amount.
	 */
	private void Withdraw_Setting(final Integer s0, final Integer s1,
			final Integer s2) {
		RequestActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Button btn_20yuan = (Button) findViewById(R.id.btn_20yuan);
				btn_20yuan.setText(String.valueOf(s0)+"元");
				btn_20yuan.setTag(s0);
				Button btn_50yuan = (Button) findViewById(R.id.btn_50yuan);
				btn_50yuan.setText(String.valueOf(s1)+"元");
				btn_50yuan.setTag(s1);
				Button btn_100yuan = (Button) findViewById(R.id.btn_100yuan);
				btn_100yuan.setText(String.valueOf(s2)+"元");
				btn_100yuan.setTag(s2);
				// Example: with the first button selected and a server list of [10, 50, 100],
				// mwithdraw becomes 10. If no button is selected, mwithdraw keeps its previous
				// value.
				for (Button btn : new Button[] {btn_20yuan, btn_50yuan, btn_100yuan})
					if (btn.isSelected())
						mwithdraw = (Integer) btn.getTag();
			}
		});
		
	}
	private void WX_Login() {
		// An already bound account only gets a toast. When the screen was opened from
		// "informationframe" it just closes; otherwise WXEntryActivity opens with tabtype 2 and
		// top false.
		if (CommonUtils.WX_Binded(this))
			Toast.makeText(this, "微信已经绑定！", Toast.LENGTH_SHORT).show();
		else {
			if (mfromactivity != null && mfromactivity.equalsIgnoreCase("informationframe"))
				this.finish();
			else {
				Intent intent = new Intent(this, WXEntryActivity.class);
				intent.putExtra("tabtype", 2);
				intent.putExtra("top", false);
				this.startActivity(intent);
			}
		}
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true so the menu is shown, but no items are inflated into it.
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_20yuan:
			// Each amount button copies its tag into mwithdraw and then makes itself the only
			// selected amount.
			mwithdraw = (Integer)view.getTag();
			selectButton(view.getId());
			break;
		case R.id.btn_50yuan:
			mwithdraw = (Integer)view.getTag();
			selectButton(view.getId());
			break;
		case R.id.btn_100yuan:
			mwithdraw = (Integer)view.getTag();
			selectButton(view.getId());
			break;
		case R.id.btn_tixian:
			// Alipay submissions are checked in alipay(); the WeChat path first requires a binding
			// and then runs the same amount and name checks.
			if (paymode == ALIPAY)
				alipay();
			else {
				if (! CommonUtils.WX_Binded(this)) {
					Toast.makeText(RequestActivity.this, "请先绑定微信！", Toast.LENGTH_SHORT).show();
					return;
				}
				// mwithdraw comes from integer tags, so any positive amount passes this check and
				// only 0 fails.
				if (mwithdraw < 0.01) {
					Toast.makeText(RequestActivity.this, "请选择取现数额！",
							Toast.LENGTH_SHORT).show();
				} else {
					EditText edt_name = (EditText) findViewById(R.id.edt_name);
					m_name = edt_name.getText().toString().trim();
					if (edt_name == null || m_name.length() == 0) {
						Toast.makeText(RequestActivity.this, "请输入您的真实姓名！",
								Toast.LENGTH_SHORT).show();
					} else {
						SharedPreferences mSharedPreferences = getSharedPreferences(
								"userInfo", MODE_PRIVATE);
						SharedPreferences.Editor edit = mSharedPreferences.edit();
						edit.putString("realname",m_name);
						// commit() writes the name before the request is sent, so it is prefilled
						// next time even if the withdrawal fails.
						edit.commit();
						
						// The button stays disabled to block repeat submissions until a response
						// calls restoreButton.
						findViewById(R.id.btn_tixian).setEnabled(false);
						// The WeChat withdrawal sends an empty account with pay type "wechart".
						withdraw(m_name, "", "wechart");
					}
				}
					
			}
			break;
		case R.id.iv_arrow:
			finish();
			break;	
		case R.id.btn_alipay:
    		paymode = ALIPAY;
    		onchange_paymode(view.getId());
    		break;
		case R.id.btn_weixin:
			paymode = WEIXIN;
    		onchange_paymode(view.getId());
    		break;
		default:
			break;
		}
		
	}
	private void onchange_paymode(int id) {
		// Makes the two mode buttons behave like radio buttons: only the clicked id ends up
		// selected.
		int viewid[] = {R.id.btn_alipay, R.id.btn_weixin};
		for (int i: viewid) {
			if (id == i) {
				findViewById(i).setSelected(true);
			}
			else {
				findViewById(i).setSelected(false);
			}
		}
		
		if (id == R.id.btn_alipay) {
			TextView tv_claim = (TextView) findViewById(R.id.tv_claim);
			tv_claim.setText("提现须知\n" +
					"1、申请提现时间：工作日10:00-17:00，节假日顺延\n" +
					"2、提现必备条件=输入支付宝账号+输入真实姓名\n" +
					"3、因政策原因，当月提现超过800用户，需扣除20%手续费");
			findViewById(R.id.ll_alipay).setVisibility(View.VISIBLE);
			// Switches the adapter's rows to Alipay mode; the account row is shown only for this
			// mode.
			mAdapter.alipay();
			TextView tv_action = (TextView) findViewById(R.id.tv_action);
			tv_action.setText("支付宝绑定银行卡的姓名");
		}
    	if (id == R.id.btn_weixin) {
    		TextView tv_claim = (TextView) findViewById(R.id.tv_claim);
			tv_claim.setText("提现须知\n" +
					"1、申请提现时间：工作日10:00-17:00，节假日顺延\n" +
					"2、提现必备条件=绑定微信+输入真实姓名\n" +
					"3、因政策原因，当月提现超过800用户，需扣除20%手续费");
			findViewById(R.id.ll_alipay).setVisibility(View.GONE);
			mAdapter.weixin();
			TextView tv_action = (TextView) findViewById(R.id.tv_action);
			tv_action.setText("微信绑定银行卡的姓名");
		}
		EditText edt_name = (EditText) findViewById(R.id.edt_name);
		// The same name hint is set in both modes.
		edt_name.setHint("输入真实姓名");
		
	}
	private void alipay() {
		if (mwithdraw < 0.01) {
			Toast.makeText(RequestActivity.this, "请选择取现数额！",
					Toast.LENGTH_SHORT).show();
		} else {
			EditText edt_name = (EditText) findViewById(R.id.edt_name);
			m_name = edt_name.getText().toString().trim();
			if (edt_name == null || m_name.length() == 0) {
				Toast.makeText(RequestActivity.this, "请输入您的真实姓名！",
						Toast.LENGTH_SHORT).show();
			} else {
				EditText edt_name_ali = (EditText) findViewById(R.id.edt_name_ali);
				m_name_ali = edt_name_ali.getText().toString().trim();
				// The account is checked only after the name; both must be non-empty before
				// anything is saved or sent.
				if (edt_name == null || m_name_ali.length() == 0) {
					Toast.makeText(RequestActivity.this, "请输入您的支付宝账号！",
							Toast.LENGTH_SHORT).show();
				} else {
					
					SharedPreferences mSharedPreferences = getSharedPreferences(
							"userInfo", MODE_PRIVATE);
					SharedPreferences.Editor edit = mSharedPreferences.edit();
					edit.putString("realname",m_name);
					edit.commit();
					
					findViewById(R.id.btn_tixian).setEnabled(false);
					withdraw(m_name, m_name_ali, "alipay");
				}
			}
		}
		
	}
	private void withdraw(String username, String account, final String paytype) {
		// Sends the amount together with the user id, openid and token from UserInfoS2C, and the
		// caller's pay type.
		new NetManager().withdraw(this, username, account, paytype, mwithdraw, UserInfoS2C.getUserId(),
				UserInfoS2C.getOpenId(), UserInfoS2C.getToken(), new IHttpRequestCallback() {

					@Override
					public void onHttpSuccess(String responseString) {
						Log.d("mwithdraw", responseString);

						int code = -1;
						try {
							JSONObject object = new JSONObject(responseString);
							if (object != null)
								if (object.has("code"))
									code = object.optInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (code == 0) {
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									restoreButton();
									returnSuccess();
								}
								
							});
							
						} else {
							int code2 = -1;
							try {
								JSONObject object = new JSONObject(responseString);
								if (object != null)
									code2 = object.optInt("errcode");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							final int errcode = code2;
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									restoreButton();
									if (errcode == 10011) {
										Toast.makeText(RequestActivity.this, "您的余额不足！",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(RequestActivity.this, "未知错误，请联系客服！",
												Toast.LENGTH_SHORT).show();
									}
								}
								
							});
							
						}
					}

					@Override
					public void onHttpFailure(int code) {
						// A transport failure only re-enables the button; no toast is shown.
						restoreButton();
					}

				});

	}
	private void restoreButton() {
		Button btn_tixian = (Button)findViewById(R.id.btn_tixian);
		btn_tixian.setEnabled(true);
	}
	private void returnSuccess() {
		// Asks the server for the new balance, then opens TixianActivity with the amount and name.
		// Its result is handled in onActivityResult.
		NetManager.queryremains(UserInfoS2C.getUserId(), this);
		Intent intent = new Intent(this, TixianActivity.class);
		intent.putExtra("mwithdraw", mwithdraw);
		intent.putExtra("name", m_name);
		startActivityForResult(intent, CommonUtils.request_TIXIAN);
	}
	

	private void selectButton(int id) {
		int viewid[] = {R.id.btn_20yuan, R.id.btn_50yuan, R.id.btn_100yuan};
		for (int i: viewid) {
			if (id == i) {
				findViewById(i).setSelected(true);
			}
			else {
				findViewById(i).setSelected(false);
			}
		}
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only the TIXIAN request returning result__TIXIAN passes result__REQUEST to this screen's
		// caller and closes it; other results leave the screen open.
		if (requestCode == CommonUtils.request_TIXIAN && resultCode == CommonUtils.result__TIXIAN) {
			Intent intent = new Intent();
	        setResult(CommonUtils.result__REQUEST, intent);
			finish();
		}
	}

	
}
