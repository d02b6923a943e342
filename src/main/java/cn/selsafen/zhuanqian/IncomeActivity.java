/*
 * Shows the user's income history and withdrawal history as two lists under two tabs, each with
 * its total. onCreate fires an income query and a withdrawal query. Each callback parses the JSON
 * with Gson, then on the UI thread hands the records to its own IncomeAdapter and writes the
 * returned sum into a text view. A progress dialog stays up until both queries have answered,
 * whether or not they succeeded, tracked by recvincome and recvoutcome. While the screen is
 * resumed, a broadcast receiver refreshes the remaining balance from the static totalremains.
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
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.IncomeS2C;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.OutcomeS2C;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class IncomeActivity extends prBaseActivity implements View.OnClickListener
{
    /**
     * Both lists use the same adapter class, one instance per list, so each keeps its own rows.
     */
    IncomeAdapter mIncomeAdapter;
    IncomeAdapter mOutcomeAdapter;
    /**
     * These hold the sums returned by the adapters' show methods, as written into tv_income_value
     * and tv_outcome_value.
     */
    float totalincome;
    float totaloutcome;
    /**
     * Each flag turns true once its query has answered, either way; both being true is the signal
     * to drop the progress dialog.
     */
    boolean recvoutcome = false, recvincome = false;
    /**
     * Static, so every instance reads one shared value; the receiver shows totalremains when
     * USER_DATA_REFRESH arrives.
     */
    public static float totalremains,todayremains;

    private IntentFilter mIntentFilter;
    /**
     * Created at the end of onCreate and set back to null once dismissed, so null means no dialog
     * is pending.
     */
    private XnwProgressDialog xnwDialog;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income);

        mIncomeAdapter = new IncomeAdapter(this);
        ListView lv_income = (ListView) findViewById(R.id.lv_income);
        lv_income.setAdapter(mIncomeAdapter);
        // A row tap only asks the adapter to redraw; the position is passed along but selects
        // nothing.
        lv_income.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                         {
                                             @Override
                                             public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                                             {
                                                 mIncomeAdapter.onItemClick(i);
                                             }
                                         }
        );


        mOutcomeAdapter = new IncomeAdapter(this);
        ListView lv_outcome = (ListView) findViewById(R.id.lv_outcome);
        lv_outcome.setAdapter(mOutcomeAdapter);
        lv_outcome.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    mOutcomeAdapter.onItemClick(i);
                }
            }
        );


        //收入
        TextView tv_income = (TextView) findViewById(R.id.tv_income);
        tv_income.setOnClickListener(this);
        // The listener is attached first, so this programmatic click runs onClick and makes the
        // income list and its tab the initial selection.
        tv_income.performClick();
        //支出
        TextView tv_outcome = (TextView) findViewById(R.id.tv_outcome);
        tv_outcome.setOnClickListener(this);

        //关闭设置
        ImageView iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        iv_arrow.setOnClickListener(this);


        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("收支明细");

        // The filter is kept for onResume; the receiver acts only on USER_DATA_REFRESH, so
        // USER_INFO_REFRESH broadcasts arrive and change nothing.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("USER_INFO_REFRESH");
        mIntentFilter.addAction("USER_DATA_REFRESH");


        // Both queries start before the dialog is shown and may finish in either order.
        NetManager.queryincome(UserInfoS2C.getUserId(), new IHttpRequestCallback()
        {
            @Override
            public void onHttpSuccess(String responseString)
            {
                Log.d("income", responseString);
                // Parsing happens on the callback's thread; only the view updates are posted to
                // the UI thread.
                final IncomeS2C incomeData = new Gson().fromJson(responseString, IncomeS2C.class);
                // With no data, or on failure, the error is shown and the list counts as received,
                // so the dialog goes.
                if (incomeData != null && incomeData.data != null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // showIncome replaces the list's rows and returns their summed income;
                            // for example, records of 1.5 and 0.5 give 2.0.
                            totalincome=mIncomeAdapter.showIncome(incomeData.data);
                            TextView tv_income_value = (TextView) findViewById(R.id.tv_income_value);
                            tv_income_value.setText(CommonUtils.convertmoney2str(totalincome));
                            // Called inside the posted Runnable, so the flags are only ever
                            // touched on the UI thread.
                            onrecvIncome();
                        }
                    });
                } else
                {
                    Log.d("income data=", "no data!");
                    // The toast then reads 发生错误：-1, meaning "an error occurred: -1".
                    onHttpFailure(-1);
                }

            }

            @Override
            public void onHttpFailure(final int code)
            {
                // Both the toast and the flag update are posted to the UI thread, because the
                // callback's thread is not assumed to be it.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(IncomeActivity.this, "发生错误：" + code, Toast.LENGTH_SHORT).show();
                        onrecvIncome();
                    }
                });
            }
});


        NetManager.queryoutcome(this,UserInfoS2C.getUserId(), new IHttpRequestCallback()
        {
            @Override
            public void onHttpSuccess(String responseString)
            {
                // This follows the same shape as the income path: parse, then fill the withdrawal
                // adapter and its total on the UI thread, or fall back to onHttpFailure(-1).
                final OutcomeS2C outcomeS2C = new Gson().fromJson(responseString, OutcomeS2C.class);
                if (outcomeS2C != null && outcomeS2C.data!= null)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // showOutcome turns each withdrawal record into a list row and returns
                            // the sum of their amounts.
                            totaloutcome = mOutcomeAdapter.showOutcome(outcomeS2C.data);
                            TextView tv_outcome_value = (TextView) findViewById(R.id.tv_outcome_value);
                            tv_outcome_value.setText(CommonUtils.convertmoney2str(totaloutcome));
                            onrecvOutcome();
                        }
                    });
                } else
                {
                    Log.d("income data=", "no data!");
                    onHttpFailure(-1);
                }

            }

            @Override
            public void onHttpFailure(final int code)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(IncomeActivity.this, "发生错误：" + code, Toast.LENGTH_SHORT).show();
                        onrecvOutcome();
                    }
                });
            }
        });

        // A caller can pass displaylist=outcome, in any case, to open on the withdrawal tab; the
        // toast says the withdrawal request was submitted and to wait 24 hours.
        String displaylist = getIntent().getStringExtra("displaylist");
        if (displaylist != null && displaylist.equalsIgnoreCase("outcome"))
        {
            tv_outcome.performClick();
            Toast.makeText(this, "提现请求已经提交，请等待24小时！", Toast.LENGTH_SHORT).show();

        }
        // The dialog is shown last, once both queries are under way; waiting_hide removes it.
        xnwDialog = new XnwProgressDialog(this, "");
        xnwDialog.show();
    }

    /**
     * Counterpart of onrecvIncome: whichever of the two runs second sees both flags set and hides
     * the dialog.
     */
    private void onrecvOutcome()
    {
        recvoutcome = true;
        if (recvincome && recvoutcome)
        {
            waiting_hide();
        }
    }

    private void onrecvIncome()
    {
        recvincome = true;
        if (recvincome && recvoutcome)
        {
            waiting_hide();
        }
    }

    /**
     * Hides, dismisses and clears the dialog; the null check makes later calls do nothing, such as
     * from finish after both queries have already answered.
     */
    private void waiting_hide()
    {

        if (xnwDialog != null)
        {
            xnwDialog.hide();
            xnwDialog.dismiss();
            xnwDialog = null;
        }
    }

    @Override
    public void finish()
    {
        // Dismissing before super.finish keeps the dialog from outliving the window when the user
        // leaves while queries are still pending.
        waiting_hide();
        super.finish();
    }

    List<OutcomeS2C> outcomeData()
    {
        List<OutcomeS2C> listData=  new ArrayList<OutcomeS2C>();

        return listData;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public void onClick(View view)
    {
        // Each tab hides the other list with GONE, so that list takes no space, and moves the
        // selected state to the tapped tab label.
        switch (view.getId())
        {
            case R.id.iv_arrow:
                finish();
                break;
            case R.id.tv_income:
            {
                ListView lv_income = (ListView) findViewById(R.id.lv_income);
                ListView lv_outcome = (ListView) findViewById(R.id.lv_outcome);
                lv_income.setVisibility(View.VISIBLE);
                lv_outcome.setVisibility(View.GONE);

                TextView tv_income = (TextView) findViewById(R.id.tv_income);
                TextView tv_outcome = (TextView) findViewById(R.id.tv_outcome);
                tv_income.setSelected(true);
                tv_outcome.setSelected(false);

                break;
            }

            case R.id.tv_outcome:
            {
                ListView lv_income = (ListView) findViewById(R.id.lv_income);
                ListView lv_outcome = (ListView) findViewById(R.id.lv_outcome);
                lv_income.setVisibility(View.GONE);
                lv_outcome.setVisibility(View.VISIBLE);

                TextView tv_income = (TextView) findViewById(R.id.tv_income);
                TextView tv_outcome = (TextView) findViewById(R.id.tv_outcome);
                tv_income.setSelected(false);
                tv_outcome.setSelected(true);

                break;
            }
            default:
                break;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // The action name is compared ignoring case; any other action in the filter is
            // ignored.
            if (intent.getAction().equalsIgnoreCase("USER_DATA_REFRESH"))
            {
                TextView tv_remains_value = (TextView) findViewById(R.id.tv_remains_value);
                // Shows whatever totalremains holds at the moment the broadcast arrives.
                tv_remains_value.setText(CommonUtils.convertmoney2str(totalremains));
            }

        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and unregistered in onPause, so balance updates reach the view only
        // while the screen is in the foreground.
        registerReceiver(mReceiver, mIntentFilter);
        // Asked once the receiver is registered, so the answer always finds it.
        NetManager.queryremains(UserInfoS2C.getUserId(), this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // This must balance the registration in onResume, since every resume registers the same
        // receiver again.
        unregisterReceiver(mReceiver);

    }
}
