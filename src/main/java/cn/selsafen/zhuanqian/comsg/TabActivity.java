/*
 * Hosts two tabs in one content area. The main tab keeps a single MainFragment that is hidden and
 * shown again, while each selection of the information tab removes any old InformationFragment and
 * adds a new one. The tab to show is read from the tabtype intent extra in onCreate and on every
 * onResume. Tab clicks write the chosen value back into the current intent and onNewIntent
 * replaces that intent, so the choice holds when the screen comes back to the foreground. onResume
 * also asks once for storage permission, and when the screen is flagged as top, the back key needs
 * two presses within two seconds to end the process.
 */
package cn.selsafen.zhuanqian.comsg;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.R;

public class TabActivity extends prBaseActivity implements View.OnClickListener {

	public static final int TAB_TYPE_MAIN = 0;
	public static final int TAB_TYPE_INFORMATION = 1;

	private MainFragment mainFragment;
	private InformationFragment informationFragment;

	/**
	 * 用于对Fragment进行管理
	 */
	private FragmentManager fragmentManager;

	protected View mMainLayout;

	protected View mInformationLayout;

	private TextView mMainTextView;

	private TextView mInformationTextView;

	/**
	 * Index last passed to setTabSelection; onResume applies it again whenever the intent asks for
	 * the main tab.
	 */
	private int currentTab = TAB_TYPE_MAIN;
	/**
	 * Time of the last back press that showed the exit toast; 0 means there has been no press yet.
	 */
	private long mExitTime = 0;
	/**
	 * Read from the top extra, defaulting to true; the double-press exit applies only while this
	 * is true.
	 */
	protected boolean        mtopActivity = true;
	/**
	 * Kept per instance, so a new instance of this screen asks again.
	 */
	private boolean mPermissionAsked = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		// Has to run before setTabSelection, which needs fragmentManager and the tab views set up
		// here.
		initView();
		
		Intent intent = getIntent();
		mtopActivity = intent.getBooleanExtra("top", true);
		int nTabType = intent.getIntExtra("tabtype", TAB_TYPE_MAIN);
		setTabSelection(nTabType);
		initAction();
	}

	/**
	 * Empty hook called at the end of onCreate; it is protected so a subclass can add its own
	 * setup.
	 */
	protected void initAction() {
	}
	/**
	 * 初始化布局元素
	 */
	private void initView() {
		fragmentManager = getFragmentManager();
		// after a re-creation the system has already put the old fragments back
		mainFragment = (MainFragment) fragmentManager.findFragmentByTag("main");
		informationFragment = (InformationFragment) fragmentManager.findFragmentByTag("information");
		mMainLayout = findViewById(R.id.main_layout);
		mMainLayout.setOnClickListener(this);
		mInformationLayout = findViewById(R.id.bangong_layout);
		mInformationLayout.setOnClickListener(this);
		mMainTextView = (TextView) findViewById(R.id.main_textview);
		mInformationTextView = (TextView) findViewById(R.id.newphone_textview);
	}

	private static String[] PERMISSION = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	// 判断是否缺少权限
	private boolean islacksOfPermission(String permission) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(TabActivity.this, permission) == PackageManager.PERMISSION_DENIED);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 18 needs no action, so a denial leaves the screen open; a result with any other
		// code finishes the activity.
		if (requestCode == 18) {

		} else {
			finish();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();

		// Also runs right after onCreate, so on start the tab is applied a second time, and again
		// on every return to the foreground. The value 2 matches no case in setTabSelection, which
		// then hides both fragments and shows neither.
		int nTabType = getIntent().getIntExtra("tabtype", TAB_TYPE_MAIN);
		if (nTabType == TAB_TYPE_MAIN) {
			setTabSelection(currentTab);
		} else if (nTabType == TAB_TYPE_INFORMATION) {
			setTabSelection(TAB_TYPE_INFORMATION);
		} else if (nTabType == 2) {
			setTabSelection(2);
		}

		// asked once per screen: a denial brings the screen back to onResume
		if (!mPermissionAsked && islacksOfPermission(PERMISSION[0])) {
			mPermissionAsked = true;
			ActivityCompat.requestPermissions(TabActivity.this, PERMISSION, 18);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_layout:
			setTabSelection(TAB_TYPE_MAIN);
			// Written into the activity's intent so the next onResume keeps this tab rather than
			// the one the screen was opened with.
			getIntent().putExtra("tabtype", TAB_TYPE_MAIN);
			break;
		case R.id.bangong_layout:
			setTabSelection(TAB_TYPE_INFORMATION);
			getIntent().putExtra("tabtype", TAB_TYPE_INFORMATION);
			break;
		}
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。
	 */
	public void setTabSelection(int index) {
		// 每次选中之前先清楚掉上次的选中状态
		clearSelection();
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		currentTab = index;
		switch (index) {
		case TAB_TYPE_MAIN:
			ImageView iv_main = (ImageView) findViewById(R.id.iv_main);
			iv_main.setImageResource(R.drawable.h2);
			ImageView iv_information = (ImageView) findViewById(R.id.iv_information);
			iv_information.setImageResource(R.drawable.m1);

			mMainLayout.setBackgroundColor(getResources().getColor(R.color.colorLine));
			mInformationLayout.setBackgroundColor(getResources().getColor(R.color.unselectionbg));

			mMainTextView.setTextColor(getResources().getColor(R.color.selectioncolor));
			mInformationTextView.setTextColor(getResources().getColor(R.color.unselectioncolor));

			// 如果mainFragment为空，则创建一个并添加到界面上
			if (mainFragment == null) {
				mainFragment = new MainFragment();
				// The main tag lets initView find this fragment again after the activity is
				// re-created.
				transaction.add(R.id.content, mainFragment, "main");
			} else {
				// 如果MainFragment不为空，则直接将它显示出来
				transaction.show(mainFragment);
			}
			break;
		case TAB_TYPE_INFORMATION:
			ImageView iv_main1 = (ImageView) findViewById(R.id.iv_main);
			iv_main1.setImageResource(R.drawable.h1);
			ImageView iv_information1 = (ImageView) findViewById(R.id.iv_information);
			iv_information1.setImageResource(R.drawable.m2);

			mMainLayout.setBackgroundColor(getResources().getColor(R.color.unselectionbg));
			mInformationLayout.setBackgroundColor(getResources().getColor(R.color.colorLine));

			mInformationTextView.setTextColor(getResources().getColor(R.color.selectioncolor));
			mMainTextView.setTextColor(getResources().getColor(R.color.unselectioncolor));

			if (informationFragment != null) {
				// the old views must go before the new fragment looks its views up through the activity
				fragmentManager.beginTransaction().remove(informationFragment).commit();
				fragmentManager.executePendingTransactions();
			}
			informationFragment = new InformationFragment();
			// Tagged information so initView can look it up again after the activity is
			// re-created.
			transaction.add(R.id.content, informationFragment, "information");

			break;
		}
		// A single commit covers hiding the previous fragments and showing or adding the chosen
		// one.
		transaction.commit();
	}

	private void clearSelection() {
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mainFragment != null) {
			transaction.hide(mainFragment);
		}

		if (informationFragment != null) {
			transaction.hide(informationFragment);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bFlag = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (isActivityTop(TabActivity.class, this)) {
				// For example, a first press at 10000 ms against mExitTime 0 is more than 2000 ms
				// later, so it shows the toast and stores 10000. A second press at 11500 ms is
				// only 1500 ms later and exits, while one at 12500 ms would show the toast again.
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出系统", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				}
				else {
					finish();
					// System.exit ends the whole process, not just this activity.
					System.exit(0);
				}
				bFlag = true;
			} else {
				// 返回原来的事件处理
				bFlag = super.onKeyDown(keyCode, event);
			}
		} else {
			// 返回原来的事件处理
			bFlag = super.onKeyDown(keyCode, event);
		}
		return bFlag;
	}

	private boolean isActivityTop(Class cls, Context context) {
		// Ignores both arguments and reports only the top extra.
		return mtopActivity;
	}
}
