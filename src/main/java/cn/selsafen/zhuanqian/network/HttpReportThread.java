/*
 * Runs a single background thread that sends one GET per queued URL through
 * NetManager.HttpRequestFunc. addUrl appends under the lock on urls and wakes the thread if it is
 * idle. The loop pops one URL, requests it, then waits up to a minute only when the last pop found
 * the queue empty. getInstance creates and starts the thread on first use.
 */
package cn.selsafen.zhuanqian.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HttpReportThread extends Thread implements IReportAction{
    List<String> urls = new ArrayList<String>();
    static HttpReportThread instance = null;
    private HttpReportThread(){
    }
    public static HttpReportThread getInstance(){
        if(instance==null){
            instance = new HttpReportThread();
            instance.start();
        }
        return instance;
    }
    /**
     * While URLs remain, sleeping stays false and the loop goes on without waiting; once popurl
     * finds the queue empty it sets sleeping, and the next wait_sleep blocks.
     */
    public void run() {
        for(;;){
            String url = popurl();
            start_one_httprequest(url);
            wait_sleep();
        }
    }
    /**
     * Shared between the worker and addUrl; it is written only inside the urls lock.
     */
    static Boolean sleeping = true;//true 表示线程空闲等待中,addUrl 唤醒时置为 false
    protected void wait_sleep() {
        Log.e("wait_sleep","sleeping="+sleeping);
        synchronized (urls){
            if(sleeping){
                try {
                    // The 60,000 ms timeout makes the loop look at the queue again at least once a
                    // minute, even without a notify.
                    urls.wait(1*60*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (java.lang.IllegalMonitorStateException f){
                    f.printStackTrace();
                }
            }
        }
    }

    protected String popurl() {
        synchronized (urls){
            if(urls.size()>0){
                String ret = urls.get(0);
                urls.remove(0);
                return ret;
            }
            sleeping = true;
        }
        return null;
    }

    /**
     * A null url means the queue was empty, so no request is made; success is ignored and failures
     * are only logged.
     */
    protected void start_one_httprequest(String url) {
        if(url!=null) {
            Log.e("start_one_httprequest", url);
            NetManager.HttpRequestFunc(
                    "",
                    url,
                    "GET",
                    new IHttpRequestCallback() {
                        @Override
                        public void onHttpSuccess(String str) {
                        }

                        @Override
                        public void onHttpFailure(int errorcode) {
                            Log.e("reportShowAndClick", "onHttpFailure" + errorcode);
                        }
                    }
                    , 3, false);
        }
    }

    /**
     * Notifies only while the worker is idle and then clears the flag, so URLs added while it is
     * busy skip the notify and are drained by the loop without waiting.
     */
    public void addUrl(String url) {
        synchronized (urls){
            urls.add(url);
            //通知自己活过来,去追工作
            try {
                if(sleeping) {
                    Log.e("addUrl", url);
                    urls.notifyAll();
                    sleeping = false;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
