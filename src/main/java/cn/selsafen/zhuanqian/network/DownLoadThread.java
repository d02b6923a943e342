/*
 * Downloads a file over HTTP on a background thread, writes it to a local path, and reports start,
 * progress, success and failure through notifications, a broadcast and an optional
 * IDownloadCallback. The worker posts Message objects to handleMessage through runOnUiThread, so
 * callback and notification work runs on the activity's UI thread. run retries up to ten times: a
 * result over 16 KB counts as complete, and a smaller one asks the callback for a new URL through
 * analysefilename. After success the APK install starts unless setExit was called, using the
 * static IInstaller if one is set, otherwise a system install intent.
 */
package cn.selsafen.zhuanqian.network;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.content.FileProvider;

import cn.selsafen.zhuanqian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownLoadThread extends Thread {
    /**
     * Broadcast action sent on each progress update, with extras orig_url and progress.
     */
    public static final String DLACTION = "cn.selsafen.zhuanqian.network.DownLoadThread" ;

    private Activity mContext = null;
    private String file_name;
    private String down_url;
    private String orig_url;
    IDownloadCallback mCallback = null;
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10 * 1000;// 超时
    private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    // 进度通知的百分比步长
    private static final int down_step_custom = 3;
    //下载中。。。
    private static final int DOWN_PROGRESS = 2;
    //下载完成
    private static final int DOWN_OK = 1;
    //下载失败
    private static final int DOWN_ERROR = 0;
    /**
     * Posted when run retries with a new URL taken from the callback.
     */
    private static final int DOWN_START = 3;
    /**
     * Taken from nextNotificationId, which starts at 1001 and goes up by one per constructed
     * instance, so each download updates its own notification.
     */
    int notificationId = 0;
    /**
     * Prepended to notification texts; it is only assigned here, so it stays empty.
     */
    private String prefix = "";
    static int nextNotificationId = 1001;

    public DownLoadThread(Activity context, String destfilename, String url, String origurl) {
        this.mContext = context;
        this.file_name = destfilename;
        this.down_url = url;
        this.orig_url = origurl;
        this.notificationId = nextNotificationId++;
    }
    /**
     * Read through the synchronized getExit; once true, downloadUpdateFile stops at its next
     * progress step and returns 0, and DOWN_OK skips installation.
     */
    public boolean willExit = false;
    synchronized public void setExit() {
       willExit = true;
    }
    synchronized boolean getExit() {
        return willExit;
    }
    public DownLoadThread setCallback(IDownloadCallback callback) {
        this.mCallback = callback;
        return this;
    }

    /**
     * willExit is reset only after the thread is launched and the start notification is posted, so
     * a setExit made before start is cleared.
     */
    @Override
    public synchronized void start() {
        super.start();
        createNotification();
        willExit = false;

    }


    /**
     * Runs on the UI thread, because every caller posts it through runOnUiThread; it dispatches on
     * msg.what.
     */
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case DOWN_OK :
                //install
                notification_push(prefix+"下载成功！");
                if (mCallback != null) {
                    CommonUtils.wf("file_name="+file_name);
                    mCallback.onThreadFinished(file_name);
                }
                // The success notification pushed just above is removed again through the same
                // notificationId.
                NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notificationId);
                if(!getExit())
                  installApk(mContext, file_name);
                break;
            // The callback gets an empty string as the failure signal, and the failure
            // notification stays up.
            case DOWN_ERROR:
                notification_push("下载失败！");
                if (mCallback != null) {
                    mCallback.onThreadFinished("");
                }
                break;
            // arg1 is the percent already reported, for example 6 shows "下载：6/100"; the broadcast
            // carries orig_url, which run never changes, while down_url may have been replaced by
            // a retry.
            case DOWN_PROGRESS:
                int progress = msg.arg1;
                String prog_str = prefix+"下载："+ progress + "/100";
                notification_push(prog_str);
                Intent mintent = new Intent(DLACTION);
                mintent.putExtra("orig_url", orig_url);
                mintent.putExtra("progress", progress);
                mContext.sendBroadcast(mintent);
                if (mCallback != null) {
                    mCallback.onThreadProgress(progress);
                }
                break;
            case DOWN_START:
                if (mCallback != null) {
                    mCallback.onDownloadStart(file_name);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every call reuses notificationId, so each text replaces the previous notification instead of
     * adding a new one.
     */
    protected void notification_push(String text) {
        int nIconId = getMainIcon(mContext);
        // getMainIcon returns a resource id, so this guard passes whenever that id is positive.
        if(nIconId>0) {
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setSmallIcon(nIconId);
            builder.setContentTitle(text);
            Notification n = builder.build();
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, n);
        }
    }

    private int getMainIcon(Activity mContext) {
        return R.mipmap.yizhuanqian;
    }

    /**
     * A configured IInstaller takes priority; without one, Android N and later go through
     * installApk24 with a content URI, and older versions open a file URI, with
     * FLAG_ACTIVITY_NEW_TASK so a non-activity context can start it.
     */
    public static void installApk(Context context,String file_name) {
        IInstaller installer = getInstaller();
        if(installer!=null) {
            installer.installApk(context, file_name);
        }
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installApk24(context, file_name);
            }else{
                Uri uri = Uri.fromFile(new File(file_name));
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MIME_TYPE_APK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Does nothing when the file is missing, and starts the intent only if some activity resolves
     * it, so startActivity never runs without a handler.
     */
    private static void installApk24(Context context, String filename) {
        File apkFile = new File(filename);
        boolean exist = apkFile.exists();

        if (exist) {
           Intent installApkIntent = new Intent();
            installApkIntent.setAction(Intent.ACTION_VIEW);
            installApkIntent.addCategory(Intent.CATEGORY_DEFAULT);
            installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // installApk calls this only on N or later, so from that path this branch is always
            // taken; if no authority is found, the intent carries no data but still gets the
            // read-permission flag.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                String authority = getFileProviderAuthority(context);
                if (authority != null) {
                    Uri contentUri = FileProvider.getUriForFile(context.getApplicationContext(),authority, apkFile);
                    installApkIntent.setDataAndType(contentUri,MIME_TYPE_APK);
                }
                installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                installApkIntent.setDataAndType(Uri.fromFile(apkFile), MIME_TYPE_APK);
            }

            List list =  context.getApplicationContext().getPackageManager()
                    .queryIntentActivities(installApkIntent, 0);

            if(list.size()>0)
               context.getApplicationContext().startActivity(installApkIntent);
        }
    }

    /**
     * Scans the app's own declared providers for a FileProvider whose authority ends with
     * ".fileprovider"; it returns null when none matches or the package lookup fails.
     */
    static String getFileProviderAuthority(Context context) {
        try {
            for(ProviderInfo provider : (context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PROVIDERS)).providers) {
                if (FileProvider.class.getName().equals(provider.name) && provider.authority.endsWith(".fileprovider"))
                    return provider.authority;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    private static IInstaller getInstaller(){
        return apkInstaller;
    }

    /**
     * Static and package-visible; while null, installApk uses the intent-based path.
     */
    static IInstaller apkInstaller = null;
    /**
     * Example: a first attempt of 2,000 bytes (not over 16 * 1024 = 16,384) makes the callback
     * give a new URL, posts DOWN_START and tries again, and 20,000 bytes ends the loop. Any thrown
     * exception posts DOWN_ERROR instead of DOWN_OK.
     */
    public void run() {
        try {
            for(int trytimes = 0;trytimes<10;trytimes++) {
                long length = downloadUpdateFile(mContext, down_url, file_name);
                if (length > 16 * 1024)
                   break; //表明已经下了完整的包，否则继续
                // Zero covers an empty body and a download stopped by setExit; either throws here
                // and ends in DOWN_ERROR.
                if(length<=0)
                    throw new IOException();
                // Without a callback a small file cannot be retried, so it is accepted and leads
                // to DOWN_OK; ten small attempts also fall through to DOWN_OK.
                if(mCallback == null)
                    break;
                // Only down_url is replaced; orig_url keeps the first URL for the progress
                // broadcast.
                down_url = mCallback.analysefilename(file_name);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = DOWN_START;
                        handleMessage(msg);
                    }
                });
            }
            mContext.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = DOWN_OK;
                    handleMessage(msg);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            mContext.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = DOWN_ERROR;
                    handleMessage(msg);
                }
            });

        }

    }


    public void createNotification() {
        int nIconId = getMainIcon(mContext);
        if(nIconId>0) {
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setSmallIcon(nIconId);

            builder.setContentTitle(prefix+"开始下载……");
            Notification n = builder.build();
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            manager.notify(notificationId, n);
        }
    }

    /**
     * Overwrites the target file, streams it in 1 KB chunks, and posts progress in 3-percent
     * steps; it returns the bytes read, or 0 when an exit was requested.
     */
    public long downloadUpdateFile(Activity mContext, String down_url, String file) throws Exception {
        int down_step = down_step_custom;// 提示step
        long totalSize;// 文件总大小
        long downloadCount = 0;// 已经下载好的大小
        int updateCount = 0;// 已经通知的进度百分比

        InputStream inputStream;
        OutputStream outputStream;

        URL url = new URL(down_url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url
                .openConnection();
        httpURLConnection.setConnectTimeout(TIMEOUT);
        httpURLConnection.setReadTimeout(TIMEOUT);
        // 获取下载文件的size
        totalSize = httpURLConnection.getContentLength();
        // Only 404 is rejected here; other error codes make getInputStream throw, which run's
        // catch turns into DOWN_ERROR.
        if (httpURLConnection.getResponseCode() == 404) {
            throw new Exception("fail!");
        }
        inputStream = httpURLConnection.getInputStream();
        outputStream = new FileOutputStream(file, false);// 文件存在则覆盖掉

        byte buffer[] = new byte[1024];
        int readsize = 0;
        while ((readsize = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, readsize);
            downloadCount += readsize;// 时时获取下载到的大小
            /**
             * 每次增张3%
             */
            if (updateCount == 0 || (downloadCount * 100) / totalSize >= updateCount + down_step) {
                updateCount += down_step;
                final int uicount = updateCount;

                // The exit flag is checked only inside a progress step while the activity is not
                // finishing, so the loop can stop early only at such a step.
                if (mContext != null && !mContext.isFinishing()) {
                    if(getExit())
                        break;
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = DOWN_PROGRESS;
                            msg.arg1 = uicount;
                            handleMessage(msg);                                }
                    });
                }
            }
        }


        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }


        inputStream.close();
        outputStream.close();

        // a download left on setExit() is not a whole file
        return getExit() ? 0 : downloadCount;
    }




    /**
     * Only removes this download's notification; the thread keeps running unless setExit is also
     * called.
     */
    public void cancel() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

}
