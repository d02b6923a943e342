/*
 * Shows the user's apprentice data as two lists, reward details and apprentice income, both filled
 * from one NetManager.brothers response into two ShoutuAdapters. Two tab labels switch which list
 * is visible, and the displaylist extra can open the second tab first. A progress dialog opened at
 * the end of onCreate is closed by waiting_hide after success, failure, finish or destroy. While
 * the screen is resumed, a broadcast receiver refreshes the balance text.
 */
package cn.selsafen.zhuanqian;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.zhuanqian.comsg.XnwProgressDialog;
import cn.selsafen.zhuanqian.comsg.prBaseActivity;
import cn.selsafen.zhuanqian.network.BrothersS2C;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

import com.google.gson.Gson;

public class ShoutuActivity extends prBaseActivity implements View.OnClickListener {

    /**
     * Not read here: a USER_DATA_REFRESH broadcast shows IncomeActivity.totalremains, the balance
     * NetManager.queryremains sets.
     */
    public static float todayremains;
    public static float totalremains;
    /**
     * Filled with rewardsDetails and shown in lv_income, the first tab.
     */
    ShoutuAdapter mJiangliAdapter;
    /**
     * Filled with apprenticesIncome and shown in lv_outcome, the second tab.
     */
    ShoutuAdapter mTudiAdapter;
    float totalincome;
    float totaloutcome;
    /**
     * Set to null by waiting_hide, so only the first call closes the dialog and later calls do
     * nothing.
     */
    private XnwProgressDialog xnwDialog;
    private IntentFilter mIntentFilter;
    /**
     * The filter also holds USER_INFO_REFRESH, but only USER_DATA_REFRESH changes the view here;
     * the action match ignores case.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("USER_DATA_REFRESH")) {
                TextView tv_remains_value = (TextView) findViewById(R.id.tv_remains_value);
                tv_remains_value.setText(CommonUtils.convertmoney2str(IncomeActivity.totalremains));
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shoutu);

        // Each list passes item clicks to its own adapter by position.
        mJiangliAdapter = new ShoutuAdapter(this);
        ListView lv_income = (ListView) findViewById(R.id.lv_income);
        lv_income.setAdapter(mJiangliAdapter);
        lv_income.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mJiangliAdapter.onItemClick(i);
            }
        });

        mTudiAdapter = new ShoutuAdapter(this);
        ListView lv_outcome = (ListView) findViewById(R.id.lv_outcome);
        lv_outcome.setAdapter(mTudiAdapter);
        lv_outcome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mTudiAdapter.onItemClick(i);
            }
        });

        TextView tv_income = (TextView) findViewById(R.id.tv_income);
        tv_income.setOnClickListener(this);
        // The click runs after the listener is set, so onClick's tv_income branch makes the reward
        // list visible and marks that tab selected.
        tv_income.performClick();
        tv_income.setText("奖励明细");
        TextView tv_outcome = (TextView) findViewById(R.id.tv_outcome);
        tv_outcome.setOnClickListener(this);
        tv_outcome.setText("我的徒弟");


        ImageView iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        iv_arrow.setOnClickListener(this);//返回

        final TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("我的收徒");

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("USER_INFO_REFRESH");
        mIntentFilter.addAction("USER_DATA_REFRESH");
        NetManager netManager = new NetManager();
        netManager.brothers(UserInfoS2C.getUserId(), ShoutuActivity.this, new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String response) {
                Log.d("income", response);
                Gson gson = new Gson();

                final BrothersS2C brothersData = gson.fromJson(response, BrothersS2C.class);
                // Both adapters are filled and the dialog is closed together on the UI thread.
                if (brothersData != null && brothersData.data != null) {
                    ShoutuActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            mJiangliAdapter.showIncome(brothersData.data.rewardsDetails);
                            mTudiAdapter.showOutcome(brothersData.data.apprenticesIncome);
                            waiting_hide();
                        }
                    });
                } else
                    onHttpFailure(-1);
            }

            @Override
            public void onHttpFailure(final int errorCode) {
                // without data the error is shown and the progress dialog closes
                ShoutuActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ShoutuActivity.this, "发生错误：" + errorCode, Toast.LENGTH_SHORT).show();
                        waiting_hide();
                    }
                });
            }
        });
        String displaylist = getIntent().getStringExtra("displaylist");
        // A value of "outcome", in any case, switches to the apprentice tab and shows the
        // withdrawal notice; a missing or different value keeps the reward tab.
        if (displaylist != null && displaylist.equalsIgnoreCase("outcome")) {
            tv_outcome.performClick();
            Toast.makeText(this, "提现请求已经提交，请等待24小时！", Toast.LENGTH_SHORT).show();
        }
        xnwDialog = new XnwProgressDialog(this, "");
        xnwDialog.show();
    }

    /**
     * Hides, dismisses and forgets the dialog, so calling it again from finish or onDestroy after
     * a network reply does nothing.
     */
    private void waiting_hide() {
        if (xnwDialog != null) {
            xnwDialog.hide();
            xnwDialog.dismiss();
            xnwDialog = null;
        }
    }

    @Override
    public void finish() {
        // Closing the dialog before the activity ends keeps it from outliving its window.
        waiting_hide();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        waiting_hide();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.iv_arrow:
                finish();
                break;

            // The two tab branches mirror each other: one list is VISIBLE and the other GONE, and
            // the selected states swap, so exactly one tab is selected.
            case R.id.tv_income: {
                ListView lv_income = (ListView) findViewById(R.id.lv_income);
                ListView lv_outcome = (ListView) findViewById(R.id.lv_outcome);
                lv_income.setVisibility(View.VISIBLE);
                lv_outcome.setVisibility(View.GONE);
                TextView tv_income = (TextView) findViewById(R.id.tv_income);
                TextView tv_outcome = (TextView) findViewById(R.id.tv_outcome);
                tv_income.setSelected(true);
                tv_outcome.setSelected(false);
            }
            break;

            case R.id.tv_outcome: {
                ListView lv_income = (ListView) findViewById(R.id.lv_income);
                ListView lv_outcome = (ListView) findViewById(R.id.lv_outcome);
                lv_income.setVisibility(View.GONE);
                lv_outcome.setVisibility(View.VISIBLE);
                TextView tv_income = (TextView) findViewById(R.id.tv_income);
                TextView tv_outcome = (TextView) findViewById(R.id.tv_outcome);
                tv_income.setSelected(false);
                tv_outcome.setSelected(true);
            }
            break;
            default:
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so a broadcast sent while
        // paused never updates the balance; the balance is asked once it is registered. Each
        // unregister pairs with the register in onResume.
        this.registerReceiver(mReceiver, mIntentFilter);
        NetManager.queryremains(UserInfoS2C.getUserId(), this);
    }


    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceiver(mReceiver);
    }

}
