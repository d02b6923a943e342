package cn.selsafen.zhuanqian;

import android.app.Activity;
import android.content.Intent;

import cn.selsafen.zhuanqian.network.CommonUtils;
import cn.selsafen.zhuanqian.network.IHttpRequestCallback;
import cn.selsafen.zhuanqian.network.NetManager;
import cn.selsafen.zhuanqian.network.UserInfoS2C;

/**
 * Start-up: the device's user is reloaded from the server, or created there, and its balance is
 * asked; USER_INFO_REFRESH and USER_DATA_REFRESH tell the screens.
 */
public class InitAction {
    public interface InitActionCaller {
        void displayUserId();

        void inited();
    }

    public static void displayuserinfo(Activity activity, InitActionCaller caller) {
        String user_id = build_userinfo(activity);
        if (user_id.equals("0")) {
            createUser(activity, true);
        } else {
            NetManager.getUserinfo(user_id, activity);
            NetManager.queryremains(user_id, activity);
            new NetManager().log_upload(user_id);
        }
        caller.displayUserId();
    }

    /**
     * Registers this device as a new user; with queryremains its balance is asked afterwards.
     */
    public static void createUser(final Activity activity, final boolean queryremains) {
        new NetManager().createUser(activity, new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                UserInfoS2C user = UserInfoS2C.createUserInfoS2C(responseString);
                if (user == null || user.id == null)
                    return;
                UserInfoS2C.save(activity);
                activity.sendBroadcast(new Intent("USER_INFO_REFRESH"));
                if (queryremains)
                    NetManager.queryremains(user.id, activity);
                new NetManager().log_upload(user.id);
            }

            @Override
            public void onHttpFailure(int code) {
                CommonUtils.wf1("createUser failed, code=" + code);
            }
        });
    }

    /**
     * Rebuilds the user from the stored preferences; "0" when none is stored.
     */
    public static String build_userinfo(Activity activity) {
        return UserInfoS2C.getUserId(activity);
    }
}
