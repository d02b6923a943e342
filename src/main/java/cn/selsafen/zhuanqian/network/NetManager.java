/*
 * Builds requests for the server's user, SMS, withdrawal, income, version and log endpoints, and
 * runs them on background threads. Instance methods write the form body into the shared
 * postcontent field and then call httpRequest. httpRequest starts a thread that calls
 * HttpRequestFunc up to five times and reports through IHttpRequestCallback. Static helpers create
 * a fresh NetManager for each call. Every request sent through httpRequest gets channel and
 * version added: to the body for POST and to the URL otherwise. Callbacks run on the worker
 * thread, so code that touches the UI must switch threads itself, as bind_wx_code does.
 */
package cn.selsafen.zhuanqian.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import cn.selsafen.zhuanqian.IncomeActivity;
import cn.selsafen.zhuanqian.InitAction;
import cn.selsafen.zhuanqian.comsg.SplashActivity;
import cn.selsafen.zhuanqian.test.CrashHandler;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetManager {
    /**
     * Base URL for every endpoint. A JVM system property can override the default. Paths are
     * appended directly, so the value must end with a slash.
     */
    public final static String homepage = System.getProperty("zhuanqian.homepage", "http://mp.app.example/");

    /**
     * Clears the static decoder, so creating any NetManager, including those made by the static
     * helpers, turns decoding off for later requests until setDecoder is called again.
     */
    public NetManager() {
        mDecoder = null;
    }

    /**
     * Sets the shared static decoder, not a per-instance one. It returns this for chaining and
     * applies to every request until a constructor call resets it.
     */
    NetManager setDecoder(IDecoder decoder) {
        mDecoder = decoder;
        return this;
    }

    /**
     * When non-null, HttpRequestFunc replaces the raw text of a 200 response with what this
     * decoder returns.
     */
    static IDecoder mDecoder = null;

    //文件下载
    public static long downloadFile(final String downloadUrl, final String filename,
                                    final String path, final IHttpRequestCallback callback) {
        // Runs the download on a new thread, so the method returns 0 at once. The saved file's
        // absolute path, or -1 on failure, arrives only through the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Files go into a selsafen subdirectory of path. mkdir creates only that one
                // level, so path itself must already exist.
                File filedir = new File(path + File.separator + "selsafen");
                if (!filedir.exists()) {
                    filedir.mkdir();
                }
                File saveFile = new File(filedir, filename);
                final long downloadSize = 0;
                int lastpercent = 0;
                long realLength = 0;
                int updateTotalSize = 0;

                HttpURLConnection httpConnection = null;
                InputStream is = null;
                FileOutputStream fos = null;

                try {
                    URL url = new URL(downloadUrl);
                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setRequestProperty("User-Agent",
                            "PacificHttpClient");
                    // downloadSize is a final zero, so this range header is never sent and each
                    // download starts from byte zero.
                    if (downloadSize > 0) {
                        httpConnection.setRequestProperty("RANGE",
                                "bytes=" + downloadSize + "-");
                    }
                    httpConnection.setConnectTimeout(10000);
                    httpConnection.setReadTimeout(20000);
                    // getContentLength returns -1 when the server sends no length. The value only
                    // feeds the percent counter below.
                    updateTotalSize = httpConnection.getContentLength();
                    // A 404 becomes an exception so it reaches the shared failure path. Other 4xx
                    // and 5xx codes make getInputStream throw an IOException, which lands there
                    // too.
                    if (httpConnection.getResponseCode() == 404) {
                        throw new Exception("fail!");
                    }
                    is = httpConnection.getInputStream();

                    // Passing false truncates the file, so a repeated download overwrites an
                    // earlier file of the same name.
                    fos = new FileOutputStream(saveFile, false);

                    byte[] buffer = new byte[1024];
                    int readsize = 0;

                    while ((readsize = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, readsize);
                        realLength += readsize;
                        // lastpercent goes up by one when the received share passes the next whole
                        // percent. Example with 1000 total bytes: the first chunk sets it to 1; at
                        // 30 bytes, 30*100/1000 - 1 = 2 >= 1, so it becomes 2.
                        if(lastpercent==0||(int) (realLength * 100 / updateTotalSize) - 1 >= lastpercent)
                        {
                            lastpercent++;
                        }
                    }

                    if (callback != null) {
                        callback.onHttpSuccess(saveFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null)
                        callback.onHttpFailure(-1);
                } finally {
                    // Disconnects and closes both streams whether the download succeeded or
                    // failed. A close error is only logged.
                    if (httpConnection != null)
                        httpConnection.disconnect();
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        return 0;
    }

    /**
     * Request body shared between the instance methods and the worker thread. Each method
     * overwrites it, and the thread started by httpRequest reads it again on every attempt, so an
     * instance carries one body at a time.
     */
    String postcontent;

    //user
    public void createUser(Context context, IHttpRequestCallback callback) {
        // Serializes the device map to JSON with Gson. It then Base64-encodes it with the URL-safe
        // alphabet and no line breaks so it fits in one form field.
        DeviceInfoC2S deviceInfo = new DeviceInfoC2S(context);
        Gson gson = new Gson();
        String value = gson.toJson(deviceInfo.device, DeviceInfoC2S.deviceMap.class);
        String base64_value = Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        postcontent = "device=" + base64_value;
        // The token hashes exactly the device=... text built so far, so anything appended after
        // this line, such as the level flag, is outside the hash.
        postcontent += "&token=" + salt(postcontent);

        if (CommonUtils.TUDI_VERSION) {
            postcontent += "&level=tudi";
        }
        httpRequest(homepage + "user", "POST", callback);
    }


    //sms
    public void sms(String mobile_code, String user_id, Context context, IHttpRequestCallback callback) {
        // Sends the same signed device blob as createUser, plus the device identifiers and the
        // phone number, to sms/<user_id>.
        DeviceInfoC2S deviceInfo = new DeviceInfoC2S(context);
        Gson gson = new Gson();
        String value = gson.toJson(deviceInfo.device, DeviceInfoC2S.deviceMap.class);
        String base64_value = Base64.encodeToString(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        postcontent = "device=" + base64_value;
        postcontent += "&token=" + salt(postcontent);

        postcontent += "&deviceid=" + DeviceInfoC2S.getDeviceId();
        postcontent += "&androidid=" + DeviceInfoC2S.get_androidid(context);
        postcontent += "&imei=" + DeviceInfoC2S.get_imei();
        // The phone number is appended as is, without URL encoding.
        postcontent += "&number=" + mobile_code;
        String url = homepage + "sms/" + user_id;
        httpRequest(url, "POST", callback);
    }

    public void brothers(String user_id, Context context, IHttpRequestCallback callback) {
        DeviceInfoC2S deviceInfo = new DeviceInfoC2S(context);
        postcontent = "deviceid=" + DeviceInfoC2S.getDeviceId();
        postcontent += "&androidid=" + DeviceInfoC2S.get_androidid(context);
        postcontent += "&imei=" + DeviceInfoC2S.get_imei();
        String url = homepage + "brothers/" + user_id;

        httpRequest(url, "POST", callback);
    }

    /**
     * Checks the code with a GET to sms/<user_id>/<verify_code>. postcontent keeps whatever it
     * held before and is ignored for GET.
     */
    public void verify(String verify_code, String mobile_code, String user_id, Context context,
                       IHttpRequestCallback callback) {
        DeviceInfoC2S deviceInfo = new DeviceInfoC2S(context);
        String url = homepage + "sms/" + user_id + "/" + verify_code;
        httpRequest(url, "GET", callback);
    }

    /**
     * Prefixes a fixed string to the content and returns CommonUtils.md5 of the result. createUser
     * and sms send it as the token.
     */
    private String salt(String content) {
        content = "1806" + content;
        return CommonUtils.md5(content);
    }


    public void httpRequest(final String requestUrl, final String method, final IHttpRequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: a server answering 500 every time fails silently on attempts 0 to 2,
                // then attempt 3 reports onHttpFailure(500) and stops, so four requests go out.
                // Five IOExceptions in a row end with onHttpFailure(-1) below.
                for (int i = 0; i < 5; i++) {
                    if (HttpRequestFunc(postcontent, requestUrl, method, callback, i, true))
                        return;
                }
                // no attempt reached the server
                if (callback != null)
                    callback.onHttpFailure(-1);
            }
        }).start();
    }

    /**
     * Sends one request. Returns true when the outcome is final: success delivered, failure
     * reported, or an empty URL. Returns false when the caller should retry, which happens after
     * an IOException or after a non-200 reply while times is below 3.
     */
    public static boolean HttpRequestFunc(String postcontent, String requestUrl,
                                          String method, IHttpRequestCallback callback, int times, boolean addparam) {
        // A null or empty URL returns true at once without a callback, so httpRequest does not
        // retry it.
        if (requestUrl != null && requestUrl.length() != 0) {
            if (method.equalsIgnoreCase("post")) {
                // A null or empty body is only logged, and the request still goes out.
                if (postcontent == null) {
                    Log.e("POST?", requestUrl);
                } else if (postcontent.length() == 0) {
                    Log.e("POST?", requestUrl);
                }
                if (addparam) {
                    // postcontent is a local parameter here, so this append leaves the caller's
                    // field untouched and each retry adds the channel pair exactly once.
                    postcontent += "&channel=" + SplashActivity.channel + "&v=" + SplashActivity.version;
                }
            } else {
                if (addparam) {
                    // Chooses ? or & by whether the URL already has a query. Example:
                    // user/7?imei=x becomes user/7?imei=x&channel=...&v=....
                    if (!requestUrl.contains("?")) {
                        requestUrl += "?channel=" + SplashActivity.channel + "&v=" + SplashActivity.version;
                    } else {
                        requestUrl += "&channel=" + SplashActivity.channel + "&v=" + SplashActivity.version;
                    }
                }
            }

            Log.d("HttpRequestFunc", requestUrl);

            URL url = null;
            try {
                url = new URL(requestUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (requestUrl == null || requestUrl.length() <= 0) {
                return true;
            }

            HttpURLConnection urlConn = null;
            InputStream is = null;
            BufferedInputStream bis = null;

            try {
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setRequestMethod(method);
                urlConn.setConnectTimeout(20000);
                // doOutput must be set before postparams can call getOutputStream. The body is
                // written before getResponseCode, which sends the request and waits for the
                // status.
                if (method.equalsIgnoreCase("post")) {
                    urlConn.setDoInput(true);
                    urlConn.setDoOutput(true);
                }
                urlConn.setRequestProperty("accept", "*/*");
                urlConn.setRequestProperty("Accept-Charset", "UTF-8");

                if (method.equalsIgnoreCase("post")) {
                    urlConn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    postparams(postcontent, urlConn);
                } else {
                    urlConn.setRequestProperty("Content-Type",
                            "application/json");
                }

                int code = urlConn.getResponseCode();
                if (code == 200) {
                    is = urlConn.getInputStream();
                    bis = new BufferedInputStream(is);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] bytes = new byte[1024];
                    int len;
                    // Reads the whole body into memory in 1 KB chunks until end of stream.
                    while ((len = bis.read(bytes)) != -1) {
                        baos.write(bytes, 0, len);
                    }
                    bis.close();
                    is.close();

                    // toString uses the platform default charset. A decoder, when set, works from
                    // the raw bytes instead.
                    String s = baos.toString();
                    if (mDecoder != null) {
                        s = mDecoder.decode(baos);
                    }
                    if (callback != null) {
                        callback.onHttpSuccess(s);
                    }
                    return true;
                } else {
                    is = urlConn.getErrorStream();
                    if(is == null)
                        is = urlConn.getInputStream();

                    bis = new BufferedInputStream(is);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    byte[] bytes = new byte[1024];
                    int len;
                    while ((len = bis.read(bytes)) != -1) {
                        baos.write(bytes, 0, len);
                    }
                    bis.close();
                    is.close();
                    // the first attempts fail silently so the caller retries
                    if (times < 3)
                        return false;

                    // From the fourth attempt on, the status code goes to the caller and the retry
                    // loop stops.
                    if (callback != null) {
                        callback.onHttpFailure(code);
                    }
                    return true;
                }
            } catch (IOException e) {
                // Connection, timeout and stream errors are only logged and return false, so
                // httpRequest tries again.
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Writes the body as UTF-8 bytes and closes the stream. An IOException here is only logged.
     */
    private static void postparams(String postcontent, HttpURLConnection connection) {
        try {
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            byte[] content = postcontent.getBytes("UTF-8");
            out.write(content);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void getUserinfo(String user_id, Context context, final IHttpRequestCallback callback) {
        String url = homepage + "user/" + user_id;

        // Identifies the user by device identifiers in the query string. Because a ? is already
        // present, HttpRequestFunc adds channel and version with &.
        url += "?deviceid=" + DeviceInfoC2S.getDeviceId();
        url += "&androidid=" + DeviceInfoC2S.get_androidid(context);
        url += "&imei=" + DeviceInfoC2S.get_imei();
        httpRequest(url, "GET", callback);
    }

    /**
     * Fetches user info. Any outcome other than a reply containing an "id" key ends in
     * InitAction.createUser.
     */
    public static void getUserinfo(String user_id, final Activity mActivity) {
        NetManager NM = new NetManager();
        NM.getUserinfo(user_id, mActivity, new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                // A 200 body without "id" counts as a failure. errcode starts at 1 and takes the
                // reply's errcode field when the body parses as JSON. onHttpFailure ignores the
                // code, so both paths call createUser.
                if (!responseString.contains("\"id\"")) {
                    int errcode = 1;
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        if (jsonObject != null && jsonObject.has("errcode")) {
                            errcode = jsonObject.getInt("errcode");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    onHttpFailure(errcode);
                } else {
                    // createUserInfoS2C fills the shared UserInfoS2C.instance. Only when it is
                    // non-null are the data saved and USER_INFO_REFRESH broadcast.
                    UserInfoS2C.createUserInfoS2C(responseString);
                    if (UserInfoS2C.instance != null) {
                        UserInfoS2C.save(mActivity);

                        Intent intent = new Intent("USER_INFO_REFRESH");
                        mActivity.sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onHttpFailure(int code) {
                // Also reached directly from HttpRequestFunc on a non-200 reply from the fourth
                // attempt on. It passes the activity to InitAction.createUser with false.
                InitAction.createUser(mActivity, false);
            }
        });
    }

    public static void bind_wx_code(final String user_id, String wx_code, final Activity mActivity) {
        // Sends wx_code and the user id as a GET to mp/access. The code goes into the URL
        // unencoded.
        String url = homepage + "mp/access";
        url += "?id=" + user_id;
        url += "&code=" + wx_code;
        url += "&state=wechat_login";
        url += "&imei=" + DeviceInfoC2S.get_imei();
        NetManager NM = new NetManager();
        NM.httpRequest(url, "GET", new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                Log.d("bind_wx_code", responseString);
                UserInfoS2C.createUserBindS2C(responseString);
                UserInfoS2C.save(mActivity);

                // The broadcast is posted through runOnUiThread because this callback runs on the
                // worker thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("USER_BIND_REFRESH");
                        mActivity.sendBroadcast(intent);
                    }
                });
            }

            // Failures are dropped without notice.
            @Override
            public void onHttpFailure(int code) {
            }
        });
    }

    public void withdraw(Context context, String username, String account,
                         String paytype, float amount, String user_id, String openid, String refresh_token, IHttpRequestCallback iHttpRequestCallback) {
        // Builds a withdrawal form. Only username and account are URL-encoded. amount is a float,
        // so 10 appears as "10.0" in the body.
        String url = homepage + "income/withdraw";
        postcontent = "id=" + user_id;
        postcontent += "&openid=" + openid;
        postcontent += "&imei=" + DeviceInfoC2S.get_imei();
        postcontent += "&deviceid=" + DeviceInfoC2S.getDeviceId();
        postcontent += "&androidid=" + DeviceInfoC2S.get_androidid(context);
        postcontent += "&username=" + Uri.encode(username);
        // receive_account is sent only for the alipay pay type, matched in any letter case, and
        // only with a non-empty account.
        if (paytype.equalsIgnoreCase("alipay") && account != null && account.length() > 0) {
            postcontent += "&receive_account=" + Uri.encode(account);
        }
        postcontent += "&amount=" + amount;
        postcontent += "&paytype=" + paytype;
        httpRequest(url, "POST", iHttpRequestCallback);
    }

    public static void queryclaim(Context context, IHttpRequestCallback callback) {
        String url = homepage + "notice";
        url += "?imei=" + DeviceInfoC2S.get_imei();
        NetManager NM = new NetManager();
        NM.httpRequest(url, "GET", callback);
    }

    public static void queryremains(String user_id, final Context context) {
        String url = homepage + "income/" + user_id;
        url += "?imei=" + DeviceInfoC2S.get_imei();
        url += "&deviceid=" + DeviceInfoC2S.getDeviceId();
        url += "&androidid=" + DeviceInfoC2S.get_androidid(context);
        NetManager NM = new NetManager();
        // On success, Gson maps the reply to RemainsS2C and stores income and today in
        // IncomeActivity's static fields before broadcasting USER_DATA_REFRESH. Nothing changes
        // when data is absent.
        NM.httpRequest(url, "GET", new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                Log.d("remains", responseString);

                Gson gson = new Gson();
                RemainsS2C incomeData = gson.fromJson(responseString, RemainsS2C.class);
                if (incomeData != null && incomeData.data != null) {

                    IncomeActivity.totalremains = incomeData.data.income;
                    IncomeActivity.todayremains = incomeData.data.today;
                    Intent intent = new Intent("USER_DATA_REFRESH");
                    context.sendBroadcast(intent);
                }
                Log.d("income data=", "no data!");
            }

            @Override
            public void onHttpFailure(int code) {

            }
        });
    }

    public static void queryincome(String user_id, IHttpRequestCallback iHttpRequestCallback) {
        String url = homepage + "task/finish/" + user_id;
        url += "?imei=" + DeviceInfoC2S.get_imei();
        NetManager NM = new NetManager();
        NM.httpRequest(url, "GET", iHttpRequestCallback);
    }

    public static void queryoutcome(Context context, String user_id, IHttpRequestCallback iHttpRequestCallback) {
        String url = homepage + "withdraw/" + user_id;
        url += "?imei=" + DeviceInfoC2S.get_imei();

        url += "&deviceid=" + DeviceInfoC2S.getDeviceId();
        url += "&androidid=" + DeviceInfoC2S.get_androidid(context);

        NetManager NM = new NetManager();
        NM.httpRequest(url, "GET", iHttpRequestCallback);
    }


    public void postlocalapplist(String user_id, final Context context) {
        // Uploads the device identifiers and the package list from CommonUtils.getPackages. The
        // reply is only logged and failures are ignored.
        String url = homepage + "user/" + user_id + "/pkginfo";
        postcontent = "imei=" + DeviceInfoC2S.get_imei();
        postcontent += "&deviceid=" + DeviceInfoC2S.getDeviceId();
        postcontent += "&androidid=" + DeviceInfoC2S.get_androidid(context);
        postcontent += "&packages=" + CommonUtils.getPackages(context);
        httpRequest(url, "POST", new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                Log.d("postlocalapplist", responseString);
            }

            @Override
            public void onHttpFailure(int code) {

            }
        });
    }

    public static void queryversion(Context context, IHttpRequestCallback iHttpRequestCallback){
        String url = homepage+"version";
        url += "?imei=" + DeviceInfoC2S.get_imei();
        NetManager NM = new NetManager();
        NM.httpRequest(url,"GET",iHttpRequestCallback);
    }

    public static void get_Withdraw_Limit(IHttpRequestCallback callback){
        String url = homepage+"withdrawlimit";
        url += "?imei=" + DeviceInfoC2S.get_imei();
        NetManager NM = new NetManager();
        NM.httpRequest(url,"GET",callback);
    }

    public void log_upload(String user_id){
        String url = homepage + "log/upload/" + user_id;
        // These parameters are already in the URL. Since the request is a POST, HttpRequestFunc
        // also adds channel and version to the body.
        url += "?channel="+SplashActivity.channel+"&v="+SplashActivity.version;
        String content = CrashHandler.readonefile();
        // Posts the text from CrashHandler.readonefile, URL-encoded as content. Nothing is sent
        // when it returns null.
        if (content != null) {
            postcontent = "content=" + Uri.encode(content);
            httpRequest(url, "POST", new IHttpRequestCallback() {
                @Override
                public void onHttpSuccess(String responseString) {
                    Log.d("log_upload",responseString);
                }

                @Override
                public void onHttpFailure(int code) {
                    Log.d("log_upload, code=",""+code);
                }
            });
        }
    }
}
