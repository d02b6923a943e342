/*
 * Installs an APK file; DownLoadThread prefers it over system intents.
 */
package cn.selsafen.zhuanqian.network;

import android.content.Context;

public interface IInstaller {
    public void installApk(Context context, String file_name);
}
