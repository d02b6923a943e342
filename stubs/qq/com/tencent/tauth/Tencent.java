/*
 * Stand-in for the QQ SDK (com.tencent.tauth), which no package registry serves. It only keeps
 * what the app hands it: the last share's target ("qq" or "qzone") and parameters. No QQ app is
 * reached, so the listener is never called.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static String lastTarget;
    public static Bundle lastParams;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastTarget = "qq";
        lastParams = params;
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        lastTarget = "qzone";
        lastParams = params;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
