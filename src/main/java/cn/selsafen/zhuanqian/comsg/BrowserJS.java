/*
 * Exposes Java methods to page JavaScript: a back-key mode flag that BrowserActivity.onKeyDown
 * reads, plus phone dialling, SMS composing and toasts through the stored Context. The iwebview
 * callback lets iignorebackspace hand the back key to the host activity. The annotated methods run
 * on the WebView's bridge thread, not the UI thread.
 */
package cn.selsafen.zhuanqian.comsg;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

public class BrowserJS{
    /**
     * BrowserActivity.onKeyDown reads this value: 0, 1, 2 and any other value each select a
     * different back-key behaviour.
     */
    public int webpagereturn=0;

    Context mContext;

    iwebview mIWebView;

    BrowserJS(){
    }

    public BrowserJS(Context context, iwebview webview){
        mContext = context;
        mIWebView = webview;
    }


    @JavascriptInterface
    public void iwantbackspace(int type){
        webpagereturn = type;
    }

    @JavascriptInterface
    public void iignorebackspace(){
        // Sets mode 2 and then calls the host's onBackKeyDown at once, if a host was given.
        webpagereturn = 2;
        if(mIWebView!=null){
            mIWebView.onBackKeyDown();
        }
    }

    @JavascriptInterface
    public void dial(String phone){
        Uri uri = Uri.parse("tel:"+phone);
        Intent it = new Intent(Intent.ACTION_CALL, uri);
        // The call starts only if CALL_PHONE is already granted; otherwise nothing happens.
        if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_GRANTED){
            mContext.startActivity(it);
        }
    }

    @JavascriptInterface
    public String setup_9(final String textA, final String textB){
        return "setup_9_success!";
    }

    @JavascriptInterface
    public String verify_9(){
        return "LocusUnlockActivity!";
    }


    @JavascriptInterface
    public void sms(String phone,String mes){
        Uri uri = Uri.parse("smsto:"+phone);
        // Opens an SMS composer for the number with the message prefilled, rather than sending it
        // directly.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.putExtra("sms_body", mes);
        mContext.startActivity(sendIntent);
    }

    @JavascriptInterface
    public void toastWith(String toast){
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }


    interface iwebview{
        void onBackKeyDown();
    }
}
