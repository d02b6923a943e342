/*
 * Shows a WebView-based browser screen that loads the URL passed in the launching intent, with an
 * address bar, navigation buttons and a JavaScript bridge. onCreate wires up the views, configures
 * WebSettings and registers one BrowserJS object under two JavaScript names, then either loads the
 * page or shows a network-error panel. WebViewClientBase and WebChromeClientBase drive the
 * progress bar, the loading dialog and the toolbar as pages load, and onPageFinished calls back
 * into onWebViewPageFinished. Back-key handling is shared with the page through bjs.webpagereturn,
 * which onPageStarted sets to 1 and the page can change through the bridge. Subclasses can
 * override the protected hooks such as getHomepage, setSplashImage, showHistoryRecord and
 * insertHistoryRecord.
 */
package cn.selsafen.zhuanqian.comsg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selsafen.zhuanqian.R;

/**
 * Implements BrowserJS.iwebview so the bridge object can call onBackKeyDown on this activity.
 */
public class BrowserActivity extends Activity implements View.OnClickListener, BrowserJS.iwebview {
    private EditText editText;
    private ProgressBar mProgressBar;
    /**
     * Loading dialog shown while pages load. popupwindow_hide sets it to null and nothing
     * recreates it after onCreate, so later progress callbacks skip it through their null checks.
     */
    private XnwProgressDialog xnwDialog;
    /**
     * While true, the scroll listener in onCreate leaves the address row's visibility unchanged.
     */
    private boolean always_show_address=true;
    private final boolean show_loading = true;
    protected BrowserJS bjs=null;
    /**
     * Replaced in onCreate by the "url" extra of the launching intent before the first load reads
     * it through getHomepage.
     */
    protected String homepage = "http://m.homepage.example";
    private WebViewClientBase mWebViewClientBase = new WebViewClientBase();
    private WebChromeClientBase mWebChromeClientBase = new WebChromeClientBase();
    /**
     * Message code that the handler turns into popupwindow_show, which makes the web view
     * container visible.
     */
    private static final int SHOWPOPUP = 1;

    private long mExitTime = 0;

    protected EditText getEditText(){
        return editText;
    }

    /**
     * Created on the thread that builds the activity, so it handles SHOWPOPUP on the UI thread and
     * may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOWPOPUP:
                    if(show_loading){
                        popupwindow_show();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call. The homepage must be read from the
        // intent before the address text and the first load use getHomepage.
        setContentView(R.layout.activity_bookcity);
        setSplashImage();
        // Dialog created with an empty message; the progress and URL callbacks show and hide it.
        xnwDialog = new XnwProgressDialog(this,"");
        homepage = getIntent().getStringExtra("url");
        findViewById(R.id.rerlative_address).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_webview).setVisibility(View.VISIBLE);
        editText = (EditText) findViewById(R.id.url);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
        findViewById(R.id.refresh).setOnClickListener(this);
        findViewById(R.id.go_back).setOnClickListener(this);
        findViewById(R.id.go_forward).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);
        findViewById(R.id.homepage).setOnClickListener(this);
        findViewById(R.id.searchbtn).setOnClickListener(this);
        findViewById(R.id.deletebtn).setOnClickListener(this);
        editText.setOnClickListener(this);
        editText.setText(getHomepage()); //首页URL

        // Declared final so the anonymous scroll and flip listeners below can use it.
        final WebViewExtend webView = (WebViewExtend) findViewById(R.id.bookcityView);

        webView.setOnCustomScrollChangeListener(new WebViewExtend.ScrollInterface() {
            @Override
            public void onSChanged(int l, int t, int oldl, int oldt) {
                // Compares the new and old vertical scroll offsets. For example t=450 and oldt=300
                // give a gap of 150, which is over 100, so the row is hidden. A gap of -150 shows
                // the row again, and anything between -100 and 100 also hides it.
                if(!always_show_address){
                    int verticalGap = t-oldt;
                    if (verticalGap>100) {
                        Log.e("onSChanged", "1----verticalGap:" + verticalGap);
                        findViewById(R.id.rerlative_address).setVisibility(View.GONE);
                    } else if (verticalGap<-100) {
                        Log.e("onSChanged", "2----verticalGap:" + verticalGap);
                        findViewById(R.id.rerlative_address).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.rerlative_address).setVisibility(View.GONE);
                        Log.e("onSChanged", "3----verticalGap:" + verticalGap);
                    }
                }
            }
        });

        webView.setFlipInterface(new WebViewExtend.FlipInterface() { //滑动测试
            @Override
            public void onFlipLeft() { //左滑
                Log.d("webView","onFlipLeft");
                // Runs a global onFlipLeft function in the page; the page has to define it for the
                // swipe to have any effect.
                webView.loadUrl("javascript:onFlipLeft()");
            }

            @Override
            public void onFlipRight() { //右滑
                Log.d("webView","onFlipRight");
                // Same as the left swipe, but calls the page's onFlipRight function.
                webView.loadUrl("javascript:onFlipRight()");
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);  //定制mate
        webView.setWebViewClient(mWebViewClientBase);
        webView.setWebChromeClient(mWebChromeClientBase);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Pages are always fetched from the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSavePassword(false);
        webSettings.getAllowFileAccess();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            webSettings.getAllowFileAccessFromFileURLs();
        }
        webSettings.setLoadWithOverviewMode(true);
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // One bridge object is registered under both "myObj" and "naive". Pages that use either
        // name share the same webpagereturn value read by onKeyDown.
        bjs = new BrowserJS(this,this);
        webView.addJavascriptInterface(bjs, "myObj");
        webView.addJavascriptInterface(bjs, "naive");

        // The first load is attempted only when isConnect reports an active, connected network.
        // Otherwise the error panel is shown, and tapping it retries through onClick.
        if(isConnect(this)){ //网络连接正常
            webView.loadUrl(getHomepage());
            webView.onResume();
            // Makes the web view container visible 200 ms after the load starts, through the
            // handler.
            mHandler.sendEmptyMessageDelayed(SHOWPOPUP, 200);
        }else{ //网络连接异常
            RelativeLayout rl_networkerror = (RelativeLayout)findViewById(R.id.rl_networkerror);
            rl_networkerror.setVisibility(View.VISIBLE);
            rl_networkerror.setOnClickListener(this);
            webView.setVisibility(View.GONE);
            findViewById(R.id.ll_webview).setVisibility(View.GONE);
            // Dismisses and drops the loading dialog, because no page load will finish to hide it.
            popupwindow_hide();
        }

        // Runs in both branches, so the screen starts with the title shown and the address
        // controls hidden.
        showToolbar();
        TextView tv_close = (TextView)findViewById(R.id.tv_close);
        tv_close.setOnClickListener(this);
        ImageView iv_arrow =  (ImageView)findViewById(R.id.iv_arrow);
        iv_arrow.setOnClickListener(this);

    }

    /**
     * Hides the URL field, the navigation buttons and the whole address row, and shows the title.
     * onWebViewPageFinished calls this again after every page, so the address controls are hidden
     * again after each load.
     */
    protected void showToolbar(){
        findViewById(R.id.url).setVisibility(View.GONE);
        findViewById(R.id.refresh).setVisibility(View.GONE);
        findViewById(R.id.homepage).setVisibility(View.GONE);
        findViewById(R.id.stop).setVisibility(View.GONE);
        findViewById(R.id.go_forward).setVisibility(View.GONE);
        findViewById(R.id.go_back).setVisibility(View.GONE);
        findViewById(R.id.title).setVisibility(View.VISIBLE);
        findViewById(R.id.rerlative_address).setVisibility(View.GONE);
    }

    /**
     * Every load of the home page goes through this method, so a subclass can override it to
     * change the start URL.
     */
    protected String getHomepage(){
        return homepage;
    }

    /**
     * Empty hook called early in onCreate, just after the layout is set, for subclasses to
     * override.
     */
    protected void setSplashImage(){

    }

    @Override
    public void onClick(View v) {
        // Every click looks the web view up again and tests the view id against each control in
        // turn.
        WebViewExtend webView= (WebViewExtend) findViewById(R.id.bookcityView);
        // Retry from the network-error panel shows the web view and loads the home page.
        // onPageFinished later hides the panel and shows the container.
        if(v.getId()== R.id.rl_networkerror){
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(getHomepage());
            webView.onResume();
        }
        if(v.getId() == R.id.go_back){
            if (webView.canGoBack())
                webView.goBack();
        }
        if(v.getId() == R.id.go_forward){
            if (webView.canGoForward())
                webView.goForward();
        }
        if(v.getId() == R.id.homepage){
            gotohome();
        }
        // Refresh reloads whatever is typed in the address field rather than the page currently
        // shown.
        if(v.getId() == R.id.refresh){
            loadUrlFromEditText(webView, editText);
        }
        if(v.getId() == R.id.searchbtn){
            loadUrlFromEditText(webView, editText);
        }
        if(v.getId() == R.id.deletebtn){
            editText.setText("");
        }
        if(v.getId() == R.id.stop){
            webView.stopLoading();
        }
        // Tapping the address field widens it to a 10 dp left margin with no right margin. It also
        // hides the navigation buttons, shows the delete and search buttons and the history list,
        // and attaches an Enter-key listener.
        if(v.getId() == R.id.url){
            int editHeightDp = 36;
            int editMarginLeftDp = 10;
            int editHeightPx = convertDpToPx(editHeightDp);
            int editMarginLeftPx = convertDpToPx(editMarginLeftDp);
            RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,editHeightPx);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.setMargins(editMarginLeftPx, 0, 0, 0);
            editText.setLayoutParams(lp);
            findViewById(R.id.stop).setVisibility(View.GONE);
            findViewById(R.id.homepage).setVisibility(View.GONE);
            findViewById(R.id.go_back).setVisibility(View.GONE);
            findViewById(R.id.go_forward).setVisibility(View.GONE);
            findViewById(R.id.refresh).setVisibility(View.GONE);
            findViewById(R.id.deletebtn).setVisibility(View.VISIBLE);
            findViewById(R.id.searchbtn).setVisibility(View.VISIBLE);
            findViewById(R.id.rerlative_address).invalidate();
            showHistoryRecord();
            findViewById(R.id.list_view_search).setVisibility(View.VISIBLE);
            editText.setOnKeyListener(new View.OnKeyListener() {
                       // Acts only on key-down of Enter. It hides the keyboard and loads the typed
                       // text. Returning false lets the EditText still handle the key itself.
                       public boolean onKey(View v, int keyCode, KeyEvent event) {
                           if (event.getAction() == KeyEvent.ACTION_DOWN) {
                               if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                   imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                   loadUrlFromEditText(webView, editText);
                               }
                           }
                           return false;
                       }
                   }

            );
        }
        if(v.getId() == R.id.iv_arrow){
            finish();
        }
        if(v.getId() == R.id.tv_close){
            finish();
        }
    }

    /**
     * Empty hook called when the address field is tapped, before the history list is shown.
     */
    protected void showHistoryRecord(){
    }

    /**
     * Loads the home page from getHomepage into the same web view.
     */
    protected void gotohome(){
        WebViewExtend webView = (WebViewExtend) findViewById(R.id.bookcityView);
        webView.loadUrl(getHomepage());
        webView.onResume();
    }

    /**
     * Called from WebViewClientBase.onPageFinished. It re-applies showToolbar, sets the address
     * field to margins of 80 dp left and 100 dp right at 36 dp high, and swaps the back and
     * forward icons to their enabled or disabled drawables based on the web view history.
     */
    public void onWebViewPageFinished(){
        final WebViewExtend webView= (WebViewExtend)findViewById(R.id.bookcityView);
        showToolbar();
        int dpValueLeft = 80;
        int dpValueRight =100;
        int dpValueHeight =36;
        int marginLeft = convertDpToPx(dpValueLeft);
        int marginRight = convertDpToPx(dpValueRight);
        int marginHeight = convertDpToPx(dpValueHeight);
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,marginHeight);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.setMargins(marginLeft, 0, marginRight, 0);
        editText.setLayoutParams(lp);
        ImageButton go_back = (ImageButton)findViewById(R.id.go_back);
        if (webView.canGoBack()) {
            go_back.setImageResource(R.drawable.goback);
        }  else{
            go_back.setImageResource(R.drawable.nonegoback);
        }
        ImageButton go_forward = (ImageButton)findViewById(R.id.go_forward);
        if (webView.canGoForward()) {
            go_forward.setImageResource(R.drawable.goforward);
        }  else{
            go_forward.setImageResource(R.drawable.nonegoforward);
        }
    }

    public void loadUrlFromEditText(WebView webView, EditText editText) {
        String urlString = editText.getText().toString();
        Log.e("WebView", "输入的url：" + urlString);
        if (urlString.length()!=0){
            // The history hook receives the raw text as typed, before normalisation.
            insertHistoryRecord(urlString);
            String comString=".com";
            boolean isHaveHttpPrefix = urlString.startsWith("http://") || urlString.startsWith("https://");
            boolean isHaveComSuffix = urlString.contains(".");
            if(!isHaveHttpPrefix){
                if(!isHaveComSuffix){
                    urlString=urlString+comString;
                }
                urlString="http://"+urlString;
            }
            // Puts the normalised URL back into the field so the user sees what is being loaded.
            editText.setText(urlString);
            webView.loadUrl(urlString);
        } else {
            webView.loadUrl(getHomepage());
        }
    }

    protected void insertHistoryRecord(String urlString){

    }

    /**
     * Multiplies by the display density and truncates toward zero. For example 36 dp at density
     * 1.5 gives 54 px, and 10 dp at density 2.75 gives 27.5, truncated to 27 px.
     */
    public int convertDpToPx(int dp){
        float d=getApplicationContext().getResources().getDisplayMetrics().density;
        int px=(int)(dp*d); // margin in pixels
        return px;
    }

    @Override
    public void onBackPressed() {  //搜索框恢复默认
        // The field's left edge shows which layout is active. The expanded layout uses a 10 dp
        // left margin and the normal layouts use 70 or 80 dp. A left edge under 36 px is taken as
        // expanded, so back collapses the field instead of navigating.
        if(editText.getLeft()<36){  //如果输入框被点击了
            returnPrimaryEditSize();
            findViewById(R.id.rerlative_address).invalidate();
        }else{ //浏览器相关
            WebView webView= (WebView)findViewById(R.id.bookcityView);
            // When the field is not expanded, back steps through the web history and closes the
            // activity once there is nothing to go back to.
            if (webView.canGoBack()) {  //返回上一页重要是webView的原生函数，外部代码不可控
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page chooses how back behaves through bjs.webpagereturn. With 2, back goes to
        // onBackKeyDown. With 0, it goes back in history, or to onBackKeyDown when there is none.
        // With 1, it closes the activity, and any other value calls the page's onbackspace()
        // function. Because onPageStarted sets 1 on each load, back closes the screen unless the
        // page changes the value after loading starts.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            WebView webView= (WebView)findViewById(R.id.bookcityView);
            if(bjs.webpagereturn == 2){ //我交给你来处理
                onBackKeyDown();
            }else if(bjs.webpagereturn == 0){ //我放弃了，是你的就是你的了
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onBackKeyDown();
                }
            }else if(bjs.webpagereturn==1) {
                finish();
            }else{
                webView.loadUrl("javascript:onbackspace()");
            }
            // Consumes the back key-down so the default handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty hook called from onKeyDown. BrowserJS.iignorebackspace also calls it, on the
     * JavaScript bridge thread rather than the UI thread, so overrides that touch views need to
     * post to the UI thread.
     */
    @Override
    public void onBackKeyDown() {

    }

    /**
     * Returns the address bar to its normal state. It shows the navigation buttons, hides search,
     * delete and the history list, and sets the field's margins to 70 dp left and 90 dp right at
     * 36 dp high.
     */
    private void returnPrimaryEditSize() {
        findViewById(R.id.stop).setVisibility(View.VISIBLE);
        findViewById(R.id.homepage).setVisibility(View.VISIBLE);
        findViewById(R.id.go_back).setVisibility(View.VISIBLE);
        findViewById(R.id.go_forward).setVisibility(View.VISIBLE);
        findViewById(R.id.refresh).setVisibility(View.VISIBLE);
        findViewById(R.id.searchbtn).setVisibility(View.GONE);
        findViewById(R.id.deletebtn).setVisibility(View.GONE);
        findViewById(R.id.list_view_search).setVisibility(View.GONE);
        int dpValueLeft = 70;
        int dpValueRight =90;
        int dpValueHeight =36;
        int marginLeft = convertDpToPx(dpValueLeft);
        int marginRight = convertDpToPx(dpValueRight);
        int marginHeight = convertDpToPx(dpValueHeight);
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,marginHeight);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(marginLeft,0,marginRight,0);
        editText.setLayoutParams(lp);
    }

    // 点击空白处自动关闭软键盘
    public void onHideSoftInput(MotionEvent event) {
        // On a touch-down, hides the soft keyboard, but only when a focused view with a window
        // token exists.
        InputMethodManager manager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void clickedEditTextSize() {
        int editHeightDp = 36;
        int editMarginLeftDp = 10;
        int editMarginRightDp = 90;
        int editHeightPx = convertDpToPx(editHeightDp);
        int editMarginLeftPx = convertDpToPx( editMarginLeftDp);
        int editMarginRightPx = convertDpToPx( editMarginRightDp);
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,editHeightPx);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.setMargins(editMarginLeftPx,0,editMarginRightPx,0);
        editText.setLayoutParams(lp);
        findViewById(R.id.stop).setVisibility(View.GONE);
        findViewById(R.id.homepage).setVisibility(View.GONE);
        findViewById(R.id.go_back).setVisibility(View.GONE);
        findViewById(R.id.go_forward).setVisibility(View.GONE);
        findViewById(R.id.refresh).setVisibility(View.GONE);
        findViewById(R.id.deletebtn).setVisibility(View.VISIBLE);
        findViewById(R.id.searchbtn).setVisibility(View.VISIBLE);
        findViewById(R.id.rerlative_address).invalidate();
    }

    /**
     * Returns true only when the connectivity service exists, an active network exists, it reports
     * connected, and its state is CONNECTED. A missing service, no active network or any exception
     * gives false.
     */
    public static boolean isConnect(Context context) {
        try { // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivity != null) { // 获取网络连接管理的对象
                NetworkInfo info = connectivity
                        .getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    // 判断当前网络是否已经连接
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            Log.v("error", e.toString());
        }
        return false;
    }

    /**
     * Makes the web view container visible; the handler and onCreate call this.
     */
    void popupwindow_show(){
        findViewById(R.id.ll_webview).setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the dialog and clears the field, so repeated calls, such as from onPageFinished
     * and onDestroy, are harmless.
     */
    void popupwindow_hide() {
        if(xnwDialog != null){
            xnwDialog.dismiss();
            xnwDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity's window goes away.
        popupwindow_hide();
        super.onDestroy();
    }


    //回调的处理
    private class WebChromeClientBase extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {  //进度条的处理
            // Below 100 the bar is made visible and the dialog is shown, and at 100 both are
            // hidden. Once the first finished page has cleared the dialog, later loads show only
            // the bar.
            mProgressBar.setProgress(newProgress);
            if (newProgress >= 100) {
                mProgressBar.setVisibility(View.GONE);
                if(xnwDialog != null){
                    xnwDialog.hide();
                }
            } else {
                if (mProgressBar.getVisibility() == View.GONE)
                    mProgressBar.setVisibility(View.VISIBLE);
                if(xnwDialog != null){
                    xnwDialog.show();
                }
                mProgressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
        }

    }

    //WebView状态的处理
    private class WebViewClientBase extends WebViewClient {
        private int screen_height = 0;
        private int screen_width = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  //重定向之后进入新的页面
            mProgressBar.setVisibility(View.VISIBLE);
            if(xnwDialog != null){
                xnwDialog.show();
            }

            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new page starts in back mode 1, which makes onKeyDown close the activity unless
            // the page changes the mode through the bridge.
            bjs.webpagereturn=1;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {  //加载完成后调用
            // Shows the container, dismisses the dialog and hides the error panel. It then calls
            // onWebViewPageFinished after the superclass, so the toolbar and back/forward icons
            // match the finished page.
            findViewById(R.id.ll_webview).setVisibility(View.VISIBLE);
            popupwindow_hide();
            findViewById(R.id.rl_networkerror).setVisibility(View.GONE);
            super.onPageFinished(view, url);
            onWebViewPageFinished();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

    }
}
