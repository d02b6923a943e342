/*
 * Builds and shows full-screen popup windows centred over a given anchor view: a plain upgrade
 * notice, a newcomer-task prompt that can open WXEntryActivity, and an upgrade dialog filled from
 * an UpgradeS2C reply. The upgrade dialog can download the new package into a local .apk file and
 * shows the download progress on its OK button. Every show method inflates a fresh layout, stores
 * the new window in the shared static pop field, wires its buttons and then calls showAtLocation.
 * The cancel and OK listeners dismiss through pop, so they act on whichever window was shown last.
 */
package cn.selsafen.zhuanqian.comsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selsafen.zhuanqian.R;
import cn.selsafen.zhuanqian.TaskAdapter;
import cn.selsafen.zhuanqian.network.DownLoadThread;
import cn.selsafen.zhuanqian.network.IDownloadCallback;
import cn.selsafen.zhuanqian.network.UpgradeS2C;
import cn.selsafen.zhuanqian.wxapi.WXEntryActivity;

import java.io.File;

public class PopupManager {
    /**
     * Holds the window most recently created by any show method; each call replaces it, and it is
     * not cleared after dismissal.
     */
    private static PopupWindow pop = null;

    public static void upgrade_show(final Context context, View view) {
        View popupview = LayoutInflater.from(context).inflate(R.layout.pop_upgrade, null);
        pop = new PopupWindow(popupview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A non-null background together with outside-touchable and focusable lets a tap outside
        // the window or the back key close it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        Button btn_cancel = (Button) popupview.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
            }
        });
        pop.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public static void freshmantask_show(final Context context, View view) {
        View popupview = LayoutInflater.from(context).inflate(R.layout.pop_freshman, null);
        pop = new PopupWindow(popupview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // The newcomer image is decoded at runtime through BookCityActivity.readBitMap and then
        // set on the logo view.
        Bitmap adimage = BookCityActivity.readBitMap(context, R.mipmap.freshman);
        ImageView iv_logo = (ImageView) popupview.findViewById(R.id.iv_logo);
        iv_logo.setImageBitmap(adimage);

        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        Button btn_cancel = (Button) popupview.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
            }
        });
        Button btn_ok = (Button) popupview.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then starts WXEntryActivity from the same context that inflated
                // the popup.
                pop.dismiss();
                Intent intent = new Intent(context, WXEntryActivity.class);
                context.startActivity(intent);
            }
        });
        pop.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    public static void upgrade_show(final Activity context, View view, final UpgradeS2C upgradeS2C) {
        View popupview = LayoutInflater.from(context).inflate(R.layout.pop_upgrade, null, false);
        // Unlike the other two popups, this window is created non-focusable and gets no background
        // drawable below, so it is not set up for the outside-tap dismissal used there.
        pop = new PopupWindow(popupview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        final RelativeLayout rl_upgrade = (RelativeLayout) popupview.findViewById(R.id.rl_upgrade);
        pop.setBackgroundDrawable(null);
        rl_upgrade.setFocusable(true);
        rl_upgrade.setFocusableInTouchMode(true);

        Button btn_cancel = (Button) popupview.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
            }
        });

        final Button btn_ok = (Button) popupview.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a second tap cannot start a second download; only
                // onThreadFinished enables it again.
                btn_ok.setEnabled(false);
                String filepath = context.getFilesDir().getAbsolutePath();
                // Defaults to app-private storage; shared external storage is used instead when
                // TaskAdapter.externalpath is set or the device runs below Android N (API 24).
                if (TaskAdapter.externalpath || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    filepath = Environment.getExternalStorageDirectory().toString();
                }

                filepath += File.separator + "selsafen";
                File parentfile = new File(filepath);
                // mkdir creates only the last folder level, so the base directory chosen above has
                // to exist already.
                if (!parentfile.exists())
                    parentfile.mkdir();

                // The .apk name comes from TaskAdapter.generateLocalFileName(14) and sits inside
                // the folder prepared above.
                String filename = parentfile + File.separator + TaskAdapter.generateLocalFileName(14) + ".apk";
                DownLoadThread downLoadThread = new DownLoadThread(context, filename, upgradeS2C.data.latest_link, upgradeS2C.data.latest_link);
                downLoadThread.setCallback(new IDownloadCallback() {

                    @Override
                    public void onThreadFinished(String filepath) {
                        Log.e("Update", "onThreadFinished");
                        // Puts back the fixed upgrade label and re-enables the button once the
                        // thread reports it is done.
                        btn_ok.setText("立即升级");
                        btn_ok.setEnabled(true);
                    }

                    @Override
                    public void onThreadProgress(final int nProgress) {
                        Log.e("Update", "onThreadProgress");

                        // Progress is reported by the download thread, so the label change is
                        // posted to the UI thread; for example nProgress 42 shows as the progress
                        // label followed by 42%.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn_ok.setText("下载进度："+nProgress+"%");
                            }
                        });

                    }

                    @Override
                    public void onDownloadStart(String filename) {
                        Log.e("Update", "onDownloadStart");
                    }

                    @Override
                    public String analysefilename(String url) {
                        Log.e("Update", "analysefilename");

                        return null;
                    }
                });
                downLoadThread.start();

            }
        });

        TextView tv_version = (TextView) popupview.findViewById(R.id.tv_version);
        // The version is prefixed with V, so a latest_version of 2.1 appears as V2.1 after the
        // label.
        tv_version.setText("发现新版本：V"+upgradeS2C.data.latest_version);

        TextView tv_desc = (TextView) popupview.findViewById(R.id.tv_desc);
        tv_desc.setText(upgradeS2C.data.desc);

        // A required update hides the cancel button and the view_middle divider, leaving OK as the
        // only way out of the dialog.
        if (upgradeS2C.data.needUpdate) {
            btn_cancel.setVisibility(View.GONE);
            popupview.findViewById(R.id.view_middle).setVisibility(View.GONE);
        }

        // Relies on rl_upgrade having been made focusable, including in touch mode, above; a view
        // without focus receives no key events.
        rl_upgrade.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 返回键按下时不消费事件，其余按键全部消费
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return true;
            }
        });
        pop.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
}
