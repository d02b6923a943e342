/*
 * Records a press-and-release gesture as four coordinates and turns them into URL-encoded UTF-8
 * JSON of the form {"s":{...}}, with every number written as a string. mapToJson builds the inner
 * "key":{...} member, and toJson wraps it in braces before encoding.
 */
package cn.selsafen.zhuanqian;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

//用户点击
public class ClickXYC2S
{
    //java 属性变量
    private Map<String, String> coordinates;

    //onclick构造函数
    public ClickXYC2S(int x_down,int y_down,int x_up,int y_up)
    {
        // The output follows HashMap iteration order, so down_x, down_y, up_x and up_y may appear
        // in any order.
        coordinates = new HashMap<String, String>();
        coordinates.put("down_x", x_down+"");
        coordinates.put("down_y", y_down+"");
        coordinates.put("up_x", x_up+"");
        coordinates.put("up_y", y_up+"");
    }

    public String toJson()
    {
        String jsonExt = "";
        jsonExt += "{";
        jsonExt += mapToJson("s", coordinates);
        jsonExt += "}";
        String jsonExtEncode = "";
        try
        {
            jsonExtEncode = URLEncoder.encode(jsonExt, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return jsonExtEncode;
    }

    public static String mapToJson(String key, Map<String, String> mapValue)
    {
        String result = "";
        for (String mapkey : mapValue.keySet())
        {
            // A comma goes only before the second and later entries, so an empty map yields
            // "s":{}; key "s" with {down_x=3} returns "s":{"down_x":"3"}.
            if (result.length() > 0) {
                result += ",";
            }
            result += "\"" + mapkey + "\":\"" + mapValue.get(mapkey) + "\"";
        }
        return "\"" + key + "\":{" + result + "}";
    }
}
