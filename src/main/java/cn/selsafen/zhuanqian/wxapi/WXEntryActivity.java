/*
 * Runs the tab screen and also acts as WeChat's callback target. initAction sets up the API, hands
 * it the launching intent, and listens for the login broadcast; a later intent is handed over the
 * same way. Each broadcast, or a launch with tabtype 2, sends a new auth request. A successful
 * auth response binds its code to the stored user through NetManager.
 */
package cn.selsafen.zhuanqian.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.selsafen.zhuanqian.comsg.InformationFragment;
import cn.selsafen.zhuanqian.comsg.TabActivity;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;
import cn.selsafen.zhuanqian.test.Constants;

/**
 * The tab screen that WeChat calls back: it asks WeChat for an auth code (on the wx_login
 * broadcast, or at once for tabtype 2) and binds the code it gets to the user.
 */
public class WXEntryActivity extends TabActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    /**
     * Any broadcast with the login action starts a fresh auth request; the intent's contents are
     * not read.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendAuth();
        }
    };

    @Override
    protected void initAction() {
        // The app id must be registered before any sendReq. The final false turns off the API's
        // signature check.
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
        api.registerApp(Constants.APP_ID);
        // If this screen was opened with WeChat's reply, handleIntent routes it to onResp.
        api.handleIntent(getIntent(), this);
        registerReceiver(mReceiver, new IntentFilter(InformationFragment.WXLOGIN_ACTION));
        // A launch with tabtype 2 asks for auth at once instead of waiting for the broadcast; a
        // missing extra reads as 0.
        if (getIntent().getIntExtra("tabtype", 0) == 2)
            sendAuth();
    }

    private void sendAuth() {
        SendAuth.Req req = new SendAuth.Req();
        // This scope requests user info; the state string is sent with the request and comes back
        // in the response.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login";
        api.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reply delivered to a screen that is already running arrives here. Without this call,
        // onResp would not run for it.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only an auth response with ERR_OK binds the code. A cancel, a denial, or any other
        // response type is ignored.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK)
            NetManager.bind_wx_code(UserInfoS2C.getUserId(this), ((SendAuth.Resp) resp).code, this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initAction, so the receiver does not outlive the screen.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
