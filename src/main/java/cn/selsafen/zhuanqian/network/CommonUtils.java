/*
 * Static helpers used by the network code: two-decimal money text, logging under one tag, an MD5
 * hex digest, the list of user-installed packages, and lookups of stored user state and of package
 * and build details. The flags come from the build configuration. The request and result code
 * pairs are shared ints that carry no logic in this class.
 */
package cn.selsafen.zhuanqian.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import cn.selsafen.zhuanqian.BuildConfig;

public class CommonUtils {
    /**
     * True only when the build flavor is exactly "tudi". Calling equals on the literal gives false
     * rather than an exception if the flavor is null.
     */
    public static final boolean TUDI_VERSION = "tudi".equals(BuildConfig.FLAVOR);
    public static final boolean TEST_VERSION = BuildConfig.DEBUG;
    public static final boolean SHOW_WX = true;

    public static final int request_REQUEST = 0x101;
    public static final int result__REQUEST = 0x102;
    public static final int request_INFORMATION = 0x103;
    public static final int result__INFORMATION = 0x104;
    public static final int request_TIXIAN = 0x105;
    public static final int result__TIXIAN = 0x106;

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale is, and the value
     * is rounded to two places: 4.6f gives "4.60" and 1.2f gives "1.20".
     */
    public static String convertmoney2str(float money) {
        return String.format(Locale.US, "%.2f", money);
    }

    /**
     * Text that does not parse, and null, both fall back to "0.00" instead of throwing. For
     * example, "abc" gives "0.00" and "0.5" gives "0.50".
     */
    public static String convertmoney2str(String money) {
        try {
            return convertmoney2str(Float.parseFloat(money));
        } catch (NumberFormatException | NullPointerException e) {
            return convertmoney2str(0f);
        }
    }

    public static void wf(String line) {
        Log.d("zhuanqian", line);
    }

    public static void wf1(String line) {
        Log.e("zhuanqian", line);
    }

    public static String md5(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the result
            // is always 32 characters long. getBytes() encodes with the platform default charset.
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes()))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path turns a checked exception into an
            // unchecked one and is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The packages the user installed, comma separated.
     */
    public static String getPackages(Context context) {
        StringBuilder packages = new StringBuilder();
        // Flags 0 asks for basic package info only. A package carrying the system flag is skipped,
        // while a package with no applicationInfo is kept.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            // A comma is written only between names, so there is no trailing comma, and the result
            // is empty when no package qualifies.
            if (packages.length() > 0)
                packages.append(',');
            packages.append(info.packageName);
        }
        return packages.toString();
    }

    /**
     * The "user_id" that UserInfoS2C.save writes, 0 when none is stored.
     */
    public static int getUserId(SharedPreferences preferences) {
        try {
            // A stored value that is not a number also gives 0, so callers see one result for both
            // "absent" and "unreadable".
            return Integer.parseInt(preferences.getString("user_id", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean WX_Binded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Counts as bound when either openid or unionid in the "userInfo" preferences is
        // non-empty.
        return preferences.getString("openid", "").length() > 0 || preferences.getString("unionid", "").length() > 0;
    }

    public static boolean Mobile_Binded(Context context) {
        return UserInfoS2C.hasPhone();
    }

    /**
     * The channel reported to the server is the build flavor.
     */
    public static String getChannel(Context context) {
        return BuildConfig.FLAVOR;
    }

    public static String getASVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find this package, the version name compiled into the
            // build is used instead.
            return BuildConfig.VERSION_NAME;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return false;
        }
    }
}
