package cn.selsafen.zhuanqian.network;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * What the server learns of this device: the map sent as the "device" form field, and the ids
 * that go with most requests.
 */
public class DeviceInfoC2S {
    /** "9527" stands for an IMEI that could not be read. */
    public static String imei_str = null;
    private static String androidid_str = "";

    public static class deviceMap {
        public String imei;
        public String androidid;
        public String deviceid;
        public String brand;
        public String model;
        public int sdk;
        public String packagename;
        public String version;
        public String channel;
    }

    public deviceMap device = new deviceMap();

    public DeviceInfoC2S(Context context) {
        device.imei = get_imei();
        device.androidid = get_androidid(context);
        device.deviceid = getDeviceId();
        device.brand = Build.BRAND;
        device.model = Build.MODEL;
        device.sdk = Build.VERSION.SDK_INT;
        device.packagename = context.getPackageName();
        device.version = CommonUtils.getASVersionName(context);
        device.channel = CommonUtils.getChannel(context);
    }

    /**
     * Reads the IMEI; it needs READ_PHONE_STATE and may be refused.
     */
    public static void calc_imei(Context context) {
        get_androidid(context);
        String imei = null;
        try {
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            CommonUtils.wf1("imei: " + e);
        }
        imei_str = (imei == null || imei.length() == 0) ? "9527" : imei;
    }

    public static String get_imei() {
        return imei_str == null ? "9527" : imei_str;
    }

    public static String get_androidid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null)
            androidid_str = id;
        return androidid_str;
    }

    /**
     * This device's id, made from its IMEI and Android id.
     */
    public static String getDeviceId() {
        return CommonUtils.md5(get_imei() + androidid_str);
    }
}
