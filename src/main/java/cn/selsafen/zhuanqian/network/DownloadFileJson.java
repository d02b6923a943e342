/*
 * Wraps a JSON response with an int ret and a materialclass holding clickid and dstlink.
 */
package cn.selsafen.zhuanqian.network;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFileJson {
    public class materialclass {

        public String clickid;
        public String dstlink;

        /**
         * Reads clickid, dstlink and ret in that order and writes ret into the enclosing
         * DownloadFileJson, so it needs an outer instance; a JSONException is printed and leaves
         * the fields after the failing key unset.
         */
        materialclass(String responsestr) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(responsestr);
                if (jsonObject != null) {
                    this.clickid = jsonObject.getString("clickid");
                    this.dstlink = jsonObject.getString("dstlink");
                    DownloadFileJson.this.ret = jsonObject.getInt("ret");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public materialclass data;
    public int ret;

    public DownloadFileJson(String responsestr) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(responsestr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
