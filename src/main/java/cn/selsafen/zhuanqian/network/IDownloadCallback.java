/*
 * Receives DownLoadThread start, progress and finish events; analysefilename returns a retry URL.
 */
package cn.selsafen.zhuanqian.network;

public interface IDownloadCallback {
    public void onDownloadStart(String targetname);
    public void onThreadProgress(int progress);
    public void onThreadFinished(String targetname);
    public String analysefilename(String targetname);
}
