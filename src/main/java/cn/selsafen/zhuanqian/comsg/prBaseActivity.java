package cn.selsafen.zhuanqian.comsg;

import android.app.Activity;
import android.os.Bundle;

import cn.selsafen.zhuanqian.test.CrashHandler;

/**
 * Base of the app's screens. Every start passes through one of them, so the crash handler is
 * registered here.
 */
public class prBaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.register(this);
    }
}
