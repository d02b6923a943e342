/*
 * Wraps one click id in a single-field JSON object and returns it URL-encoded as UTF-8, ready to
 * send as a request value.
 */
package cn.selsafen.zhuanqian;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

//用户点击
public class ClickIDC2S {
    //java 属性变量
    private String click_id;

    public ClickIDC2S(String click_id_) {
        click_id = click_id_;
    }

    public String toJson() {
        String jsonExt = "";
        jsonExt += "{";
        // Example: an id of "a b" gives {"click_id":"a b"}, which encodes to
        // %7B%22click_id%22%3A%22a+b%22%7D.
        jsonExt += "\"click_id\":\"" + click_id + "\"";
        jsonExt += "}";
        String jsonExtEncode = "";
        try {
            jsonExtEncode = URLEncoder.encode(jsonExt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected; if it ran,
            // the empty string would be returned.
            e.printStackTrace();
        }
        return jsonExtEncode;
    }
}
