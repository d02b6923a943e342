/*
 * Splash screen that gates entry on two runtime permissions and then waits for user info and user
 * data before opening TabActivity. One second after creation it clicks its own enter button. If
 * the phone-state or storage permission is missing, that click reveals three explanation texts and
 * a grant button instead of going on. The grant button requests both permissions with code 16, and
 * when both come back granted the enter button is clicked again. A successful entry shows a
 * progress dialog and calls InitAction.displayuserinfo; the activity then waits for the
 * USER_INFO_REFRESH and USER_DATA_REFRESH broadcasts, each setting one flag, and inited moves on
 * only when both flags are set.
 */
package cn.selsafen.zhuanqian.comsg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.selsafen.zhuanqian.InitAction;
import cn.selsafen.zhuanqian.R;
import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.DeviceInfoC2S;

import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends prBaseActivity implements View.OnClickListener, InitAction.InitActionCaller {
    /**
     * Filled in on every onCreate from CommonUtils and kept in static fields, so the values stay
     * reachable after this activity has finished.
     */
    public static String channel = "";
    public static String version = "";

    /**
     * mpermission0 becomes true only when a single permission result grants both entries;
     * decide_start_main_activity uses it to click the enter button again.
     */
    boolean mpermission0 = false;
    boolean mpermission1 = false;
    /**
     * Each flag is set by its own broadcast, and the order does not matter: if USER_DATA_REFRESH
     * arrives first, inited waits until USER_INFO_REFRESH has also arrived.
     */
    boolean haveuserinfo = false;
    boolean haveuserdata = false;
    private XnwProgressDialog xnwDialog = null;
    /**
     * The two entries are checked one at a time in checkPermissions and requested together in
     * requestPermissions, so a permission result lists them in this order.
     */
    private static String[] PERMISSION = new String[]{
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("USER_INFO_REFRESH")) {
                haveuserinfo = true;
                inited();
            }
            if (action.equalsIgnoreCase("USER_DATA_REFRESH")) {
                haveuserdata = true;
                inited();
            }
        }
    };

    private IntentFilter mIntentFilter;
    private final Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        channel = CommonUtils.getChannel(this);
        version = CommonUtils.getASVersionName(this);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("USER_INFO_REFRESH");
        mIntentFilter.addAction("USER_DATA_REFRESH");
        // Registered here and unregistered in onDestroy, so the broadcasts are heard for the whole
        // life of the screen, including the loading that starts after the enter click.
        registerReceiver(mReceiver, mIntentFilter);

        final Button bt_return = (Button) findViewById(R.id.bt_return);
        bt_return.setOnClickListener(this);

        Button bt_grant = (Button) findViewById(R.id.bt_grant);
        bt_grant.setOnClickListener(this);

        mpermission0 = false;
        mpermission1 = false;

        // 1秒后自动触发进入按钮
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Goes through onClick, so the automatic entry passes the same permission check as
                // a manual tap.
                bt_return.performClick();

            }
        }, 1000);

        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText("version "+CommonUtils.getASVersionName(this));

        // Switches MobclickAgent analytics into debug mode on every launch.
        MobclickAgent.setDebugMode(true);
    }

    // 判断是否缺少权限
    private boolean islacksOfPermission(String permission) {
        // Below Android M, permissions are granted at install time, so nothing is reported as
        // lacking there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(SplashActivity.this, permission) == PackageManager.PERMISSION_DENIED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only code 16 is handled as this screen's request; a result with any other code closes
        // the activity.
        if (requestCode == 16) {
            // Both entries must be granted; a partial grant leaves mpermission0 false, so nothing
            // is clicked and the grant button stays on screen for another try.
            if (grantResults.length == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    mpermission0 = true;
                }
            }
            decide_start_main_activity();
        } else {
            this.finish();
        }
    }

    private void decide_start_main_activity() {
        if (mpermission0) {
            final Button bt_return = (Button) findViewById(R.id.bt_return);
            bt_return.performClick();
        }
    }

    private boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    private boolean isGranted_(String permission) {
        int checkSelfPermission = ActivityCompat.checkSelfPermission(SplashActivity.this, permission);
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED;
    }
    public boolean isGranted(String permission) {
        // Devices below Android M count every permission as granted; from M on, the current grant
        // state is checked.
        return !isMarshmallow() || isGranted_(permission);
    }

    protected boolean checkPermissions() {
        // Stops at the first missing permission; the rationale check only logs and does not change
        // the result.
        if (!isGranted(PERMISSION[0])) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, PERMISSION[0])) {
                Log.d("", "what?");
            }
            return false;
        }
        if (!isGranted(PERMISSION[1])) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, PERMISSION[1])) {
                Log.d("", "what?");
            }
            return false;
        }
        return true;
    }

    protected boolean requestPermissions() {
        // 逐个判断你要的权限是否已经通过
        if (islacksOfPermission(PERMISSION[0]) || islacksOfPermission(PERMISSION[1])) {
            // Returns false right after asking; the answer arrives later in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, PERMISSION, 16);
            return false;
        }
        return true;
    }
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.bt_grant:
                requestPermissions();
                break;
            case R.id.bt_return:
                // A missing permission swaps the view_zhanwei placeholder for the explanation
                // texts and the grant button, then leaves the switch without starting any loading.
                if (!checkPermissions()) {
                    TextView tv_claim3 = (TextView) findViewById(R.id.tv_claim3);
                    tv_claim3.setVisibility(View.VISIBLE);

                    TextView tv_claim2 = (TextView) findViewById(R.id.tv_claim2);
                    tv_claim2.setVisibility(View.VISIBLE);

                    TextView tv_claim1 = (TextView) findViewById(R.id.tv_claim1);
                    tv_claim1.setVisibility(View.VISIBLE);

                    Button bt_grant = (Button) findViewById(R.id.bt_grant);
                    bt_grant.setVisibility(View.VISIBLE);

                    View view_zhanwei = findViewById(R.id.view_zhanwei);
                    view_zhanwei.setVisibility(View.GONE);
                    break;
                }

                // The empty tip makes the dialog hide its text view and show only the animation.
                xnwDialog = new XnwProgressDialog(SplashActivity.this, "");
                xnwDialog.show();

                DeviceInfoC2S.calc_imei(this);
                // Passes this activity as the InitActionCaller; moving on to TabActivity happens
                // later in inited.
                InitAction.displayuserinfo(this, this);
                break;
            default:
                break;
        }
    }

    public void getEclipseVersionInfo() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void displayUserId() {

    }

    @Override
    public void inited() {
        // Called once for each broadcast: the first only records its flag, and the second closes
        // the dialog and opens TabActivity.
        if (haveuserdata && haveuserinfo) {
            if (xnwDialog != null) {
                xnwDialog.hide();
                xnwDialog.dismiss();
                // Cleared after dismissal so onDestroy does not dismiss the same dialog again.
                xnwDialog = null;
            }
            DeviceInfoC2S.calc_imei(this);
            Intent intent = new Intent(SplashActivity.this, TabActivity.class);
            startActivity(intent);
            // Finishing takes the splash off the back stack, and onDestroy then unregisters the
            // receiver.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        // a screen left within the second gets no click
        mHandler.removeCallbacksAndMessages(null);

        if (xnwDialog != null) {
            xnwDialog.hide();
            xnwDialog.dismiss();
            xnwDialog = null;
        }
        super.onDestroy();
    }
}
