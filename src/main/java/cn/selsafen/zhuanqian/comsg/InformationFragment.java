/*
 * Shows the user's own profile screen: a list backed by InformationAdapter, the balance, and the
 * user ID and icon, plus controls that open the request screen or close the host activity. All
 * set-up happens in onActivityCreated, which binds click handlers and fills the header once. While
 * the fragment is resumed, a broadcast receiver refreshes the header on user-info broadcasts and
 * reloads the list on bind broadcasts. A completed request is passed up to whoever started the
 * host activity as result__INFORMATION, and the host then finishes.
 */
package cn.selsafen.zhuanqian.comsg;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.IncomeActivity;
import cn.selsafen.zhuanqian.InformationAdapter;
import cn.selsafen.zhuanqian.R;
import cn.selsafen.zhuanqian.RequestActivity;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

/**
 * Fragment for the "我的" screen. The ids it shares with MainFragment's layout (title, balance, ID,
 * icon) are looked up in its own view; the others through the host activity, so the layout must be
 * attached before onActivityCreated runs.
 */
public class InformationFragment extends Fragment implements View.OnClickListener {
	/**
	 * Assigned in onActivityCreated; the receiver, the click handlers and WX_Login all use it, so
	 * none of them may run before that callback.
	 */
	private Activity mActivity;
	private IntentFilter mIntentFilter;
	InformationAdapter mAdapter;

	/**
	 * The two action checks are separate ifs matched case-insensitively, so a single intent only
	 * ever takes the branch for its own action.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			CommonUtils.wf("mReceiver " + action);
			if (action.equalsIgnoreCase(MainFragment.USERINFO_ACTION)) {
				displayuserinfo();
			}

			if (action.equalsIgnoreCase(MainFragment.USERBIND_ACTION)) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter's simu() is followed by notifyDataSetChanged so the ListView
						// redraws its rows from whatever simu left in the adapter.
						mAdapter.simu();
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();

		// Only built here; it is registered in onResume, which always follows onActivityCreated,
		// so the filter exists by then.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(MainFragment.USERINFO_ACTION);
		mIntentFilter.addAction(MainFragment.USERBIND_ACTION);

		ListView listview = (ListView) mActivity
				.findViewById(R.id.lv_information);
		mAdapter = new InformationAdapter(mActivity, listview);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {

				// Row 0 starts the WeChat flow only when SHOW_WX is set, and the adapter's own
				// onItemClick still runs afterwards for every row, including row 0.
				if (i == 0 && CommonUtils.SHOW_WX) // wx_login
					WX_Login();
				mAdapter.onItemClick(i);
			}
		});

		TextView tv_request = (TextView) mActivity
				.findViewById(R.id.tv_information_request);
		tv_request.setOnClickListener(this);
		ImageView iv_information_request = (ImageView) mActivity
				.findViewById(R.id.iv_information_request);
		iv_information_request.setOnClickListener(this);

		ImageView iv_arrow = (ImageView) mActivity.findViewById(R.id.iv_arrow);
		iv_arrow.setOnClickListener(this);

		TextView tv_remains_value = (TextView) getView()
				.findViewById(R.id.tv_remains_value);
		// Shows the raw static total concatenated to a string, with no money formatting applied.
		tv_remains_value.setText("" + IncomeActivity.totalremains);

		TextView tv_title = (TextView) getView().findViewById(R.id.tv_title);
		tv_title.setText("我的");
		displayuserinfo();
	}

	/**
	 * Broadcast action sent when the user taps the WeChat row and no WeChat binding exists yet.
	 */
	public static final String WXLOGIN_ACTION = "wx_login";

	private void WX_Login() {
		// When WeChat is already bound, only a toast is shown and nothing is broadcast.
		if (CommonUtils.WX_Binded(mActivity)) {
			Toast.makeText(mActivity, "微信已经绑定！", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(WXLOGIN_ACTION);
			mActivity.sendBroadcast(intent);
		}
	}

	private void displayuserinfo() {
		// The ID and icon are filled only when hasUser() is true; without a user the header is
		// left unchanged.
		if (UserInfoS2C.hasUser()) {
			TextView tv_userid = (TextView) getView()
					.findViewById(R.id.tv_userid);
			tv_userid.setText("ID: "+UserInfoS2C.getUserId());
			ImageView iv_usericon = (ImageView)getView().findViewById(R.id.iv_usericon);
			UserInfoS2C.displayusericon(mActivity, iv_usericon
					);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_information,
				container, false);

		return view;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_information_request:
		case R.id.iv_information_request:
			// Started for result with request_REQUEST so that onActivityResult below can recognise
			// the reply.
			Intent intent = new Intent(mActivity, RequestActivity.class);
			intent.putExtra("from", "informationframe");
			startActivityForResult(intent, CommonUtils.request_REQUEST);
			break;
		case R.id.iv_arrow:
			// The back arrow closes the whole host activity, not just this fragment.
			mActivity.finish();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration in onResume is paired with unregistration in onPause; unregistering a
		// receiver that is not registered throws IllegalArgumentException, so both calls must be
		// moved together.
		mActivity.registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		mActivity.unregisterReceiver(mReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a request_REQUEST reply carrying result__REQUEST is handled. It is passed on as
		// result__INFORMATION with an empty intent, and MainFragment's onActivityResult responds
		// to that code by opening IncomeActivity on the outcome list.
		if (requestCode == CommonUtils.request_REQUEST
				&& resultCode == CommonUtils.result__REQUEST) {
			Intent intent = new Intent();
			mActivity.setResult(CommonUtils.result__INFORMATION, intent);
			mActivity.finish();
		}
	}

}
