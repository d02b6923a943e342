/*
 * Drives the home screen. onActivityCreated attaches click handlers to views in the host layout
 * and refreshes the version, channel, IMEI and user-info state. It then shows the icon, ID and
 * balances and asks the server for the claim entry and the latest version. Network callbacks post
 * their view changes through runOnUiThread. A receiver registered from onActivityCreated until
 * onDestroy handles three broadcasts: it redraws the icon and ID, redraws the balances, or
 * refreshes the bind label and queries the balance. onClick maps view ids to activities, and both
 * for-result paths come back through onActivityResult, which opens IncomeActivity on the outcome
 * list.
 */
package cn.selsafen.zhuanqian.comsg;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selsafen.zhuanqian.IncomeActivity;
import cn.selsafen.zhuanqian.InformationActivity;
import cn.selsafen.zhuanqian.InitAction;
import cn.selsafen.zhuanqian.MobileActivity;
import cn.selsafen.zhuanqian.R;
import cn.selsafen.zhuanqian.RequestActivity;
import cn.selsafen.zhuanqian.ShareActivity;
import cn.selsafen.zhuanqian.SigninActivity;
import cn.selsafen.zhuanqian.TaskActivity;
import cn.selsafen.zhuanqian.network.ClaimS2C;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.DeviceInfoC2S;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UpgradeS2C;
import cn.selsafen.zhuanqian.network.UserInfoS2C;
import cn.selsafen.zhuanqian.wxapi.WXEntryActivity;

import com.google.gson.Gson;

public class MainFragment extends Fragment implements View.OnClickListener {
	/**
	 * Broadcast action names; InformationFragment also listens for USERINFO_ACTION and
	 * USERBIND_ACTION.
	 */
	public static final String USERINFO_ACTION = "USER_INFO_REFRESH";
	public static final String USERDATA_ACTION = "USER_DATA_REFRESH";
	public static final String USERBIND_ACTION = "USER_BIND_REFRESH";
	/**
	 * Set only when a claim response has code 0 and a non-null link; until then the claim click
	 * opens BrowserActivity with no url extra.
	 */
	private String claim_url = null;

	private Activity mActivity;
	private IntentFilter mIntentFilter;

	/**
	 * Registered in onActivityCreated and removed only in onDestroy, so it also handles broadcasts
	 * while the fragment is paused.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equalsIgnoreCase(USERINFO_ACTION)) {
				// The icon is redrawn only when a non-empty headimgurl is stored in the "userInfo"
				// preferences, but the ID is redrawn on every USERINFO_ACTION.
				String url = mActivity.getSharedPreferences("userInfo",
						Context.MODE_PRIVATE).getString("headimgurl", "");
				if (url.length() > 0)
					UserInfoS2C.displayusericon(url, mActivity,
							(ImageView) getView()
									.findViewById(R.id.iv_usericon));

				displayUserId();
			}

			if (action.equalsIgnoreCase(USERDATA_ACTION)) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						displayRemains();
					}
				});
			}

			if (action.equalsIgnoreCase(USERBIND_ACTION)) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Updates the bind label first, then asks the server for the balance of
						// the current user.
						refreshBindInfo();
						NetManager.queryremains(
								UserInfoS2C.getUserId(mActivity), mActivity);
					}
				});
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(USERINFO_ACTION);
		mIntentFilter.addAction(USERDATA_ACTION);
		mIntentFilter.addAction(USERBIND_ACTION);

		// initView runs before initparam, so refreshBindInfo inside initView reads the bind state
		// as it stands before build_userinfo runs.
		initView();
		initparam();

		UserInfoS2C.displayusericon(mActivity,
				(ImageView) getView().findViewById(R.id.iv_usericon));
		displayUserId();
		displayRemains();
		// 声明点击领取
		displayClaim(mActivity);
		// 检查升级状况
		onCheckUpgrade();

		// Stays registered until onDestroy.
		mActivity.registerReceiver(mReceiver, mIntentFilter);
	}

	/**
	 * Any case-insensitive mismatch between the server's latest_version and the installed
	 * versionName opens the upgrade popup, not only a newer one; for example, a server value of
	 * "1.2" against an installed "1.3" still shows it.
	 */
	private void onCheckUpgrade() {
		NetManager.queryversion(mActivity, new IHttpRequestCallback() {
			@Override
			public void onHttpSuccess(String responseString) {
				Log.e("onCheckUpgrade", responseString);
				// Gson returns null for an empty body, so the chain below checks the response, its
				// data and latest_version before comparing.
				UpgradeS2C upgradeS2C = new Gson().fromJson(responseString,
						UpgradeS2C.class);
				if (upgradeS2C != null
						&& upgradeS2C.data != null
						&& upgradeS2C.data.latest_version != null
						&& !upgradeS2C.data.latest_version
								.equalsIgnoreCase(getASVersionName())) {
					// 显示要升级了
					upgrade_ui(upgradeS2C);
				}
			}

			@Override
			public void onHttpFailure(int code) {
				Log.e("onCheckUpgrade", "code=" + code);
			}
		});
	}

	private void upgrade_ui(final UpgradeS2C upgradeS2C) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread because the popup adds views, and it is anchored at the
				// ll_main view of the host layout.
				PopupManager.upgrade_show(mActivity,
						mActivity.findViewById(R.id.ll_main), upgradeS2C);
			}
		});
	}

	/**
	 * Returns the empty string when the package lookup fails, so any non-null server version then
	 * counts as different.
	 */
	public String getASVersionName() {
		String versionName = "";
		try {
			// get package info
			PackageInfo pi = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;

	}

	/**
	 * Three outcomes for the claim entry: a response with code 0 and a link stores the link, sets
	 * the title and shows ll_claim; any other response hides ll_claim; an HTTP failure shows
	 * ll_claim, and claim_url keeps whatever value it had before.
	 */
	private void displayClaim(Context mContext) {

		NetManager.queryclaim(mContext, new IHttpRequestCallback() {
			@Override
			public void onHttpSuccess(String responseString) {
				Log.e("onCheckUpgrade", responseString);
				final ClaimS2C claim = new Gson().fromJson(responseString,
						ClaimS2C.class);
				if (claim != null && claim.code == 0 && claim.data != null
						&& claim.data.link != null) {

					claim_url = claim.data.link;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView tv_title = (TextView) getView()
									.findViewById(R.id.tv_title);
							// The title text is replaced only when the response carries one;
							// otherwise the existing title stays.
							if (claim.data.title != null)
								tv_title.setText(claim.data.title);
							mActivity.findViewById(R.id.ll_claim)
									.setVisibility(View.VISIBLE);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.findViewById(R.id.ll_claim)
									.setVisibility(View.GONE);

						}
					});
				}
			}

			@Override
			public void onHttpFailure(int code) {
				Log.e("onCheckUpgrade", "code=" + code);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mActivity.findViewById(R.id.ll_claim).setVisibility(
								View.VISIBLE);
					}
				});
			}
		});
	}

	private void initparam() {
		// Each static is recomputed only when it is null or empty, so values filled earlier are
		// kept.
		if (SplashActivity.version == null || SplashActivity.version.length() == 0)
			SplashActivity.version = CommonUtils.getASVersionName(mActivity);
		if (SplashActivity.channel == null || SplashActivity.channel.length() == 0)
			SplashActivity.channel = CommonUtils.getChannel(mActivity);

		// A null IMEI string, or the value "9527" in any letter case, triggers calc_imei.
		if (DeviceInfoC2S.imei_str == null
				|| DeviceInfoC2S.imei_str.equalsIgnoreCase("9527"))
			DeviceInfoC2S.calc_imei(mActivity);

		// Unlike the checks above, build_userinfo runs on every call.
		InitAction.build_userinfo(mActivity);
	}

	/**
	 * initparam also runs in onActivityCreated, so on first display it runs twice in a row.
	 */
	public void onResume() {
		super.onResume();
		initparam();
	}

	public void onDestroy() {
		// Pairs with the registration at the end of onActivityCreated.
		mActivity.unregisterReceiver(mReceiver);
		CommonUtils.wf("USERINFO_ACTION");
		super.onDestroy();
	}

	private void initView() {

		TextView tv_startzhuanqian1 = (TextView) mActivity
				.findViewById(R.id.tv_startzhuanqian1);
		tv_startzhuanqian1.setOnClickListener(this);

		TextView tv_startzhuanqian2 = (TextView) mActivity
				.findViewById(R.id.tv_startzhuanqian2);
		tv_startzhuanqian2.setOnClickListener(this);

		ImageView iv_startzhuanqian = (ImageView) mActivity
				.findViewById(R.id.iv_startzhuanqian);
		iv_startzhuanqian.setOnClickListener(this);

		TextView tv_shoutuzhuanqian1 = (TextView) mActivity
				.findViewById(R.id.tv_shoutuzhuanqian1);
		tv_shoutuzhuanqian1.setOnClickListener(this);

		TextView tv_shoutuzhuanqian2 = (TextView) mActivity
				.findViewById(R.id.tv_shoutuzhuanqian2);
		tv_shoutuzhuanqian2.setOnClickListener(this);

		ImageView iv_shoutuzhuanqian = (ImageView) mActivity
				.findViewById(R.id.iv_shoutuzhuanqian);
		iv_shoutuzhuanqian.setOnClickListener(this);

		LinearLayout ll_request = (LinearLayout) mActivity
				.findViewById(R.id.ll_request);
		ll_request.setOnClickListener(this);

		TextView tv_request = (TextView) mActivity
				.findViewById(R.id.tv_request);
		tv_request.setOnClickListener(this);

		ImageView iv_request = (ImageView) mActivity
				.findViewById(R.id.iv_request);
		iv_request.setOnClickListener(this);

		LinearLayout ll_income = (LinearLayout) mActivity
				.findViewById(R.id.ll_income);
		ll_income.setOnClickListener(this);

		// Looked up in the fragment's own view rather than through the activity, unlike most views
		// here.
		TextView tv_remains_value = (TextView) getView()
				.findViewById(R.id.tv_remains_value);
		tv_remains_value.setOnClickListener(this);

		ImageView iv_income = (ImageView) mActivity.findViewById(R.id.iv_income);
		iv_income.setOnClickListener(this);

		ImageView iv_main_banner = (ImageView) mActivity
				.findViewById(R.id.iv_main_banner);
		iv_main_banner.setOnClickListener(this);

		// The upgrade and freshman test buttons are wired and made visible only in test builds.
		if (CommonUtils.TEST_VERSION) {
			Button btn_upgrade = (Button) mActivity
					.findViewById(R.id.btn_upgrade);
			btn_upgrade.setOnClickListener(this);
			btn_upgrade.setVisibility(View.VISIBLE);

			Button btn_freshman = (Button) mActivity
					.findViewById(R.id.btn_freshman);
			btn_freshman.setOnClickListener(this);
			btn_freshman.setVisibility(View.VISIBLE);
		}
		LinearLayout ll_information = (LinearLayout) mActivity
				.findViewById(R.id.ll_information);
		ll_information.setOnClickListener(this);

		TextView tv_bind = (TextView) mActivity.findViewById(R.id.tv_bind);
		tv_bind.setOnClickListener(this);

		TextView tv_signin = (TextView) mActivity.findViewById(R.id.tv_signin);
		tv_signin.setOnClickListener(this);

		ImageView iv_home = (ImageView) mActivity.findViewById(R.id.iv_home);
		iv_home.setOnClickListener(this);

		// Applies the initial visibility of the bind label before any USERBIND_ACTION broadcast
		// arrives.
		refreshBindInfo();

		LinearLayout ll_claim = (LinearLayout) mActivity
				.findViewById(R.id.ll_claim);
		ll_claim.setOnClickListener(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main,
				container, false);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_upgrade:
			// Opens the upgrade popup with an empty UpgradeS2C, anchored at the banner, for
			// testing.
			UpgradeS2C upgradeS2C = new UpgradeS2C();
			PopupManager.upgrade_show(mActivity,
					mActivity.findViewById(R.id.iv_main_banner), upgradeS2C);
			break;
		case R.id.btn_freshman:
			PopupManager.freshmantask_show(mActivity,
					mActivity.findViewById(R.id.iv_main_banner));
			break;

		case R.id.tv_signin:
			Intent intent = new Intent(mActivity, SigninActivity.class);
			startActivity(intent);
			break;
			
		case R.id.tv_invite:
			Intent intent_invite = new Intent(mActivity, ShareActivity.class);
			startActivity(intent_invite);
			break;
			
		case R.id.iv_startzhuanqian:
		case R.id.tv_startzhuanqian1:
		case R.id.tv_startzhuanqian2:
			Intent intent_startzhuanqian = new Intent(mActivity,
					TaskActivity.class);
			startActivity(intent_startzhuanqian);
			break;
		case R.id.iv_shoutuzhuanqian:
		case R.id.tv_shoutuzhuanqian1:
		case R.id.tv_shoutuzhuanqian2:
			Intent intent_shoutuzhuanqian = new Intent(mActivity,
					ShareActivity.class);
			startActivity(intent_shoutuzhuanqian);

			break;
		case R.id.iv_request:
		case R.id.tv_request:
		case R.id.ll_request:
			Intent intent_request = new Intent(mActivity, RequestActivity.class);
			intent_request.putExtra("from", "mainframe");
			// The "from" extra is "mainframe" here; InformationFragment sends "informationframe"
			// to the same activity.
			startActivityForResult(intent_request, CommonUtils.request_REQUEST);
			break;
		case R.id.ll_income:
		case R.id.tv_remains_value:
		case R.id.iv_income:
			Intent intent_income = new Intent(mActivity, IncomeActivity.class);
			startActivity(intent_income);
			break;
		case R.id.iv_home:
			Intent intent_home = new Intent(mActivity,
					InformationActivity.class);
			startActivity(intent_home);
			break;
		case R.id.iv_main_banner:
			Intent intent_bookcity = new Intent(mActivity, BookCityActivity.class);
			startActivity(intent_bookcity);
			break;
		case R.id.ll_information:
			Intent information_intent = new Intent(mActivity,
					WXEntryActivity.class);
			// Opened for result with request_INFORMATION, so a result__INFORMATION reply is
			// handled in onActivityResult.
			information_intent.putExtra("tabtype", 1);
			information_intent.putExtra("top", false);
			startActivityForResult(information_intent,
					CommonUtils.request_INFORMATION);
			break;
		case R.id.ll_claim:
		case R.id.tv_claim:
			Intent intent_claim = new Intent(mActivity, BrowserActivity.class);
			// The url extra is added only for a non-empty claim link, so BrowserActivity may be
			// started without one.
			if (claim_url != null && claim_url.length() > 0)
				intent_claim.putExtra("url", claim_url);
			startActivity(intent_claim);
			break;
		case R.id.tv_bind:
			Intent intent_bind = new Intent(mActivity, MobileActivity.class);
			startActivity(intent_bind);
			break;

		}
	}

	/**
	 * In test builds the label is always shown. Otherwise it is hidden only when both WeChat and
	 * mobile are bound; for example, WeChat bound but mobile not bound leaves it visible.
	 */
	public void refreshBindInfo() {
		TextView tv_bind = (TextView) mActivity.findViewById(R.id.tv_bind);
		if (CommonUtils.TEST_VERSION) {
			tv_bind.setVisibility(View.VISIBLE);
		} else if (CommonUtils.WX_Binded(mActivity)
				&& CommonUtils.Mobile_Binded(mActivity)) {
			tv_bind.setVisibility(View.GONE);
		} else {
			tv_bind.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the static totals held in IncomeActivity and formats both with convertmoney2str, so it
	 * shows whatever values were last stored there.
	 */
	protected void displayRemains() {
		TextView tv_remains_value = (TextView) getView()
				.findViewById(R.id.tv_remains_value);
		tv_remains_value
				.setText(CommonUtils
						.convertmoney2str(IncomeActivity.totalremains));

		TextView tv_today = (TextView) mActivity.findViewById(R.id.tv_today);
		tv_today.setText(CommonUtils
				.convertmoney2str(IncomeActivity.todayremains));

	}

	public void displayUserId() {
		TextView tv_userid = (TextView) getView().findViewById(R.id.tv_userid);
		// Uses the no-argument getUserId, while the bind handler above passes the activity to its
		// overload.
		tv_userid.setText("我的ID: " + UserInfoS2C.getUserId());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both result paths open the same screen: IncomeActivity with displaylist set to
		// "outcome".
		if (requestCode == CommonUtils.request_REQUEST
				&& resultCode == CommonUtils.result__REQUEST) {
			Intent intent = new Intent(mActivity, IncomeActivity.class);
			intent.putExtra("displaylist", "outcome");
			startActivity(intent);
		}

		if (requestCode == CommonUtils.request_INFORMATION
				&& resultCode == CommonUtils.result__INFORMATION) {
			Intent intent = new Intent(mActivity, IncomeActivity.class);
			intent.putExtra("displaylist", "outcome");
			startActivity(intent);
		}

	}

}
