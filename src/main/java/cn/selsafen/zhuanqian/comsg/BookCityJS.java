/*
 * Subclass of BrowserJS that stores only a Context, with its own setup_9 and verify_9 returning
 * fixed strings.
 */
package cn.selsafen.zhuanqian.comsg;

import android.content.Context;

public class BookCityJS extends BrowserJS {

    public BookCityJS(Context context){
        mContext = context;
    }

    public String setup_9(final String textA, final String textB){
        return "setup_9_success!";
    }

    public String verify_9(){
        return "LocusUnlockActivity!";
    }

}
