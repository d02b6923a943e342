/*
 * Runs the "试玩赚钱" task list: it fetches download tasks for the current user, filters them by
 * install state and saved preferences, and shows them through TaskAdapter. A progress dialog shown
 * in onCreate stays up until parseResponse hides it on the UI thread, on every result. Download
 * progress broadcasts reach the adapter by URL while the activity is resumed, because the receiver
 * is registered in onResume and unregistered in onPause. A touch listener on the list records
 * where a finger went down and up, relative to the touched row, and passes this to the adapter.
 */
package cn.selsafen.zhuanqian;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsafen.zhuanqian.comsg.XnwProgressDialog;
import cn.selsafen.zhuanqian.comsg.prBaseActivity;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.DeviceInfoC2S;
import cn.selsafen.zhuanqian.network.DownloadTaskS2C;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TaskActivity extends prBaseActivity implements View.OnClickListener , View.OnTouchListener {
    TaskAdapter mAdapter;
    ListView listview;
    private IntentFilter mIntentFilter;
    //全局的进度条
    private XnwProgressDialog xnwDialog = null;


    /**
     * A progress extra that is missing arrives as -1; the adapter picks the matching task by
     * orig_url and then the list is redrawn.
     */
    private  BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared ignoring case against the same string added to mIntentFilter.
            if (intent.getAction()
                    .equalsIgnoreCase("cn.selsafen.zhuanqian.network.DownLoadThread")) {

                int progress = intent.getIntExtra("progress", -1);
                String orig_url = intent.getStringExtra("orig_url");
                mAdapter.onProgress(orig_url, progress);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        mAdapter = new TaskAdapter(this);

        listview = (ListView) findViewById(R.id.lv_task);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mAdapter.onItemClick(position);
            }
        });

        //监听listview的触摸
        listview.setOnTouchListener(this);
        // The transparent footer adds empty space after the last task row.
        View bottomView = LayoutInflater.from(this).inflate(R.layout.view_transparent, null);
        listview.addFooterView(bottomView);
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("cn.selsafen.zhuanqian.network.DownLoadThread");

        ImageView iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        iv_arrow.setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("试玩赚钱");

        // The dialog stays visible until a response is handled or the activity finishes; when
        // there is no user, no request is made, so only finish removes it.
        xnwDialog = new XnwProgressDialog(this, "");
        xnwDialog.show();

        if (UserInfoS2C.hasUser())
            request4ad(UserInfoS2C.getUserId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, mIntentFilter);
        mAdapter.onResume();

    }

    @Override
    protected void onDestroy() {
        // The remaining-balance query is sent before the superclass teardown, using the user id
        // read through this context.
        NetManager.queryremains(UserInfoS2C.getUserId(this), this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_arrow:
                finish();
                break;
        }
    }


    /**
     * Builds the task URL from the zhuanqian.taskserver system property, or its default base, plus
     * the user id and device IMEI appended as they are. Success and failure both go to
     * parseResponse; failure passes null so that the dialog is still hidden.
     */
    public void request4ad(String uid) {
        String url = System.getProperty("zhuanqian.taskserver", "https://api.tasks.example/") + "task?id=" + uid;
        //附加设备imei码
        String con = url + "&imei=" + DeviceInfoC2S.get_imei();
        new NetManager().httpRequest(con, "GET", new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                parseResponse(responseString);
            }

            @Override
            public void onHttpFailure(int code) {
                parseResponse(null);
            }
        });
    }

    /**
     * Runs from the HTTP callback and posts every UI change through runOnUiThread. When the asset
     * d1212.txt opens, its text replaces the responseString argument; when opening or reading
     * throws an IOException, the argument is kept.
     */
    protected void parseResponse(String responseString) {

        try {
            InputStream is = getAssets().open("d1212.txt");
            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            responseString = new String(buffer, "UTF-8");
        } catch (IOException ex) {
        }


        // Each of the three branches calls waiting_hide, so the dialog goes away whether there is
        // no text, no usable tasks, or a task list.
        if (responseString == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    waiting_hide();
                }
            });
        } else {
            // Malformed text counts as no tasks.
            DownloadTaskS2C parsed = null;
            try {
                parsed = new Gson().fromJson(responseString, DownloadTaskS2C.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            final DownloadTaskS2C advertData = parsed;
            // Tasks are shown only when the response parsed, its code is 0 and it has at least one
            // task; anything else just hides the dialog.
            if (advertData != null && advertData.code == 0 && advertData.tasks != null && advertData.tasks.size() != 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        waiting_hide();
                        refreshui(advertData.tasks);
                    }
                });
            } else runOnUiThread(new Runnable() {
                public void run() {
                    waiting_hide();
                }
            });
        }
    }

    /**
     * Setting the field to null makes further calls, such as the one from finish, do nothing.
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
        waiting_hide();
        mAdapter.finish();
        super.finish();
    }

    /**
     * For each task whose app is not installed, the task is added unless the userInfo preferences
     * hold a non-empty value under the TaskItem's packagename. For an installed app, the task is
     * kept only if its package equals current_packagename, ignoring case. For example, with
     * current_packagename set to "a.b", an installed "a.b" is listed and an installed "c.d" is
     * dropped.
     */
    private void refreshui(List<DownloadTaskS2C.materialclass> tasks) {

        //添加试玩赚钱数据到任务列表
        SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        for (DownloadTaskS2C.materialclass advertitem : tasks) {
            //过滤已安装的
            if (!CommonUtils.isAppInstalled(this, advertitem.apk_info.packagename)) {
                TaskItem taskItem = new TaskItem(this, mAdapter, advertitem);
                String installedpackagename = mSharedPreferences.getString(taskItem.packagename, "");
                if (installedpackagename.length() > 0) {
                    Log.e("installed", taskItem.packagename);
                    continue;
                }
                mAdapter.add(taskItem);


            } else {
                //已安装的只保留当前进行中的任务
                String current_packagename = mSharedPreferences.getString("current_packagename", "");
                if (current_packagename.length() > 0 && current_packagename.equalsIgnoreCase(advertitem.apk_info.packagename)) {
                    TaskItem taskItem = new TaskItem(this, mAdapter, advertitem);
                    mAdapter.add(taskItem);
                }
                Log.e("refreshui", advertitem.apk_info.packagename);
            }

        }
        // Called once after all adds, so the adapter refreshes with the whole filtered list.
        mAdapter.onResume();
    }

    /**
     * Finger-down position in ListView coordinates, set on ACTION_DOWN and read on ACTION_UP.
     */
    float oldX = 0;
    float oldY = 0;
    /**
     * Top-left of the row under the finger, set by calculateStartXY; it keeps its previous value
     * when the hit test fails.
     */
    float startX = 0;
    float startY = 0;

    /**
     * 负责手指事件的问题，
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false at the end lets the ListView still handle scrolling and item clicks.
        int action = event.getAction();

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                oldX = event.getX();
                oldY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // 抬起时的坐标
                float newX = event.getX();
                float newY = event.getY();

               // pointToPosition returns -1 when the point is over no row. oldcurrent is passed on
               // unchecked; setxy does not use it.
               int oldcurrent = listview.pointToPosition((int) oldX, (int) oldY);
                // 得到点击以后的当前postion
                int current = listview.pointToPosition((int) newX, (int) newY);

                // current is an adapter position; its child index counts from the first visible row.
                if (current >= 0 && current - listview.getFirstVisiblePosition() < listview.getChildCount()) {
                    calculateStartXY(current, event);
                    //将按下和抬起的位置及相对坐标传过去
                    mAdapter.setxy(oldcurrent,current, oldX - startX, oldY - startY, newX - startX, newY
                            - startY);
                    break;
                }
                break;
            // 手指移动时会多次走这里
            case MotionEvent.ACTION_MOVE:

                break;

            default:
                break;

        }
        return false;
    }


    /**
     * Turns the raw screen point into ListView coordinates using the list's screen location, then
     * takes the hit rect of the touched row, which is in those same coordinates. Example: list at
     * screen y 200 and raw y 450 gives y 250; a row spanning 240 to 340 contains it, so startY
     * becomes 240.
     */
    protected void calculateStartXY(int current, MotionEvent event) {
        Rect rect = new Rect();
        int[] location = new int[2];
        // 得到listView的屏幕坐标
        // 存放二维坐标
        listview.getLocationOnScreen(location);
        // 手指的坐标
        int x = (int) event.getRawX() - location[0];// 得到点击点的相对坐标
        int y = (int) event.getRawY() - location[1];
        View target = listview.getChildAt(current - listview.getFirstVisiblePosition());
        // 得到当前点击的Rect
        target.getHitRect(rect);
        if (rect.contains(x, y)) {

            startX = rect.left;
            startY = rect.top;
        }
    }

}
