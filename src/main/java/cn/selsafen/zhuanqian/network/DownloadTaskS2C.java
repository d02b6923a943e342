/*
 * Parses a task-list JSON response in two steps: the constructor reads only code, and getList
 * builds tasks from the "tasks" array. getList turns each element into a materialclass by
 * serializing it back to a string. materialclass fills adID, curl, appName, an optional apk_info,
 * views and clicks; its other fields are not set here. JSON errors are printed and swallowed, so
 * any field after the failing key stays at its default.
 */
package cn.selsafen.zhuanqian.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTaskS2C {


    public class materialclass {

        public String adID;
        public String curl;
        public String appName;
        public List<String> views;
        public List<String> clicks;
        public String icon;
        public String response_timestamp;
        public double income;
        public apkinfoclass apk_info;
        public List<String> check_downloads;
        public List<String> check_downloadeds;
        public List<String> check_installs;
        public List<String> check_installeds;
        public List<String> check_taskfinish;

        /**
         * getString throws when adID, curl or appName is missing; the catch then leaves apk_info,
         * views and clicks null.
         */
        materialclass(String responsestr) {
            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(responsestr);
                if (jsonObject != null) {
                    this.adID = jsonObject.getString("adID");
                    this.curl = jsonObject.getString("curl");
                    this.appName = jsonObject.getString("appName");


                    if (jsonObject.has("apk_info")) {
                        // apkinfoclass gets the whole task object and looks up "apk_info" itself.
                        this.apk_info = new apkinfoclass(jsonObject);
                    }
                    getviews(jsonObject);
                    getclicks(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reuses the list if it exists, otherwise creates it; "views" is read without a has check,
         * so a missing key is printed as an exception and leaves the list empty.
         */
        private void getviews(JSONObject jsonObject) {
            if(this.views!=null)
                this.views.clear();
            else
                this.views = new ArrayList<String>();

            JSONArray ad_view_urls = null;
            try {
                ad_view_urls = jsonObject.getJSONArray("views");
                for (int i = 0; i < ad_view_urls.length(); ++i) {
                    String jsonstring = (String) ad_view_urls.get(i);
                    this.views.add(jsonstring);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Unlike getviews, this checks for "clicks" first, so a missing key gives an empty list
         * with nothing printed.
         */
        private void getclicks(JSONObject jsonObject) {
            if(this.clicks!=null)
                this.clicks.clear();
            else
                this.clicks = new ArrayList<String>();
            if(jsonObject.has("clicks")) {
                JSONArray ad_click_urls = null;
                try {
                    ad_click_urls = jsonObject.getJSONArray("clicks");
                    for (int i = 0; i < ad_click_urls.length(); ++i) {
                        String jsonstring = (String) ad_click_urls.get(i);
                        this.clicks.add(jsonstring);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public class apkinfoclass {
        public Integer size;
        public String packagename;

        /**
         * packagename is read before size, so when packagename is missing both stay null.
         */
        public apkinfoclass(JSONObject jsonObject) {
            JSONObject tempjsonObject = null;
            try {
                if (jsonObject.has("apk_info")) {
                    tempjsonObject = jsonObject.getJSONObject("apk_info");
                    if (tempjsonObject != null) {
                        this.packagename = tempjsonObject.getString("packagename");
                        this.size = tempjsonObject.getInt("size");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int code;
    public List<materialclass> tasks;


    /**
     * tasks stays null until getList is called with a response string.
     */
    public DownloadTaskS2C(String responsestr) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(responsestr);
            if (jsonObject != null) {
                this.code = jsonObject.getInt("code");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing happens before the list is touched, so an unparsable string leaves tasks as it was;
     * otherwise each call clears and refills it, and a missing "tasks" key leaves it empty.
     */
    public void getList(String responsestr) {
        try {
            JSONObject jsonObject = new JSONObject(responsestr);
            if (jsonObject != null) {

                if(tasks!=null)
                   tasks.clear();
                else
                    tasks = new ArrayList<materialclass>( );
                if (jsonObject.has("tasks")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("tasks");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonstring = (JSONObject) jsonArray.get(i);
                        // Serialized back to a string so the string-based materialclass
                        // constructor can be reused.
                        materialclass jsonclass = new materialclass(jsonstring.toString());
                        this.tasks.add(jsonclass);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
