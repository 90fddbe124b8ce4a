/*
 * Gathers device, app, network and environment attributes and turns them into one JSON string.
 * getPhoneInfo drives the work: it reads package data and locale, calls checkBattery,
 * CellInfoReader, the Wi-Fi helpers, the IP helpers and getAndroidID, and reads a stored uuid.
 * Several keys are filled with the fixed value "unknown". selfPermissionGranted uses gtversion to
 * choose which permission check API to call. Apart from the gt3_version string, the class keeps no
 * state, so its methods can be called in any order.
 */
package com.geetest.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.geetest.sdk.Bind.GT3GeetestUtilsBind;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static helpers only; no instance is needed.
 */
public class GT3GainIp {

    public static String getHostIpv6() {
        try {
            // Returns the first non-loopback IPv6 address, in lowercase, or null if there
            // is none or enumeration throws.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface netIn = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = netIn.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress ipaddress = (InetAddress) enumIpAddr.nextElement();
                    // Loopback and IPv4 addresses are skipped, so the first remaining address ends
                    // the search, and the interface enumeration order decides which one that is.
                    if (ipaddress.isLoopbackAddress() || !(ipaddress instanceof Inet6Address)) continue;
                    String temp = ipaddress.getHostAddress().toLowerCase();
                    // A scoped address keeps only the part before the zone index, e.g.
                    // "fe80::1%wlan0" becomes "fe80::1".
                    if (temp.indexOf('%') > -1) {
                        return temp.substring(0, temp.indexOf('%'));
                    }
                    return temp;
                }
            }
        } catch (SocketException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static String getHostIpv4() {
        String ip = null;
        try {
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress inetAddress = null;
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) networkInterfaces.nextElement();
                Enumeration inetAddresss = networkInterface.getInetAddresses();
                while (inetAddresss.hasMoreElements()) {
                    inetAddress = (InetAddress) inetAddresss.nextElement();
                    if (!(inetAddress instanceof Inet6Address)) {
                        if (!"127.0.0.1".equals(inetAddress.getHostAddress())) {
                            ip = inetAddress.getHostAddress();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Returns a string of comma-led JSON members, meant to be appended after another member inside
     * braces. It gives "" when no interface has an IPv4 address or when a SocketException occurs.
     */
    public static String getLocalIpAddress() {
        try {
            StringBuffer buffer = new StringBuffer();
            for (Enumeration e1 = NetworkInterface.getNetworkInterfaces(); e1.hasMoreElements(); ) {
                StringBuffer buffer1 = new StringBuffer();
                NetworkInterface ni = (NetworkInterface) e1.nextElement();
                for (Enumeration<InetAddress> e2 = ni.getInetAddresses(); e2.hasMoreElements(); ) {
                    InetAddress ip = (InetAddress) e2.nextElement();
                    StringBuffer buffer2 = new StringBuffer();
                    // A 4-byte raw address marks IPv4; 16-byte IPv6 addresses fall through.
                    if (ip.getAddress().length == 4) {
                        for (int i = 0; i < 4; i++) {
                            if (ip.getAddress()[i] < 0)
                                buffer2.append(ip.getAddress()[i] + 256 + ".");
                            else {
                                buffer2.append(ip.getAddress()[i] + ".");
                            }
                        }
                        // Each IPv4 address adds one entry of the form comma, quoted interface
                        // name, colon, quoted dotted address, and the substring drops the trailing
                        // dot. IPv6 addresses add nothing.
                        buffer1.append(",\"" + ni.getName() + "\":\"" + buffer2.toString().substring(0, buffer2.toString().length() - 1) + "\"");
                    }
                }
                // One buffer per interface collects the entries for all of that interface's IPv4
                // addresses.
                buffer.append(buffer1.toString());
            }
            return buffer.toString();
        } catch (SocketException e) {
        }
        return "";
    }

    /**
     * Sent as the "gt3" key in getPhoneInfo.
     */
    public static String gt3_version = "3.5.3";

    /**
     * 电话权限获取，默认获取
     */
    public static boolean selfPermissionGranted(Context context) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;
        // Below Android M there are no runtime permissions, so result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The choice depends on the app's targetSdkVersion; if gtversion fails it returns 0,
            // which selects the PermissionChecker branch.
            if (gtversion(context) >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    /**
     * Returns the app's targetSdkVersion, or 0 when the package lookup throws
     * NameNotFoundException.
     */
    public static int gtversion(Context context) {
        int gtv = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            gtv = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return gtv;
    }

    public static String getPhoneInfo(Context context) {
        StringBuffer sb = new StringBuffer();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        // If the package lookup fails, versionCode stays 0 and vendor and app keep the literal
        // string "null".
        int versionCode = 0;
        String pn = "null";
        String ap = "null";
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.versionCode == 0)
                versionCode = 0;
            else
                versionCode = packageInfo.versionCode;
            pn = packageInfo.packageName;
            ap = (String) pm.getApplicationLabel(context.getApplicationInfo());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String mBuild = Build.BRAND == null ? "unknown" : Build.BRAND;
        String mLang = Locale.getDefault().getLanguage() == null ? "unknown" : Locale.getDefault().getLanguage();
        String mOstype = "android";
        String release = Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE;
        String mCoun = Locale.getDefault().getCountry() == null ? "unknown" : Locale.getDefault().getCountry();
        // Same source as mBuild, so "dm" and "dn" carry the same brand value.
        String mDm = Build.BRAND == null ? "unknown" : Build.BRAND;


        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int w_screen = dm.widthPixels == 0 ? 0 : dm.widthPixels;
        int h_screen = dm.heightPixels == 0 ? 0 : dm.heightPixels;

        // Any exception thrown while filling the object ends the filling at that point, and the
        // keys put so far are still returned.
        JSONObject object = new JSONObject();
        try {
            object.put("build", versionCode + "");
            // Built from the app's versionCode, not the OS release, e.g. versionCode 12 gives
            // "12.0"; the OS release is sent as "osver".
            object.put("release", versionCode + ".0");
            // The battery percentage is sent as a float string, e.g. "84.0".
            object.put("br", checkBattery(context) + "");
            object.put("bs", "unknown");//固定值
            object.put("carrier", "unknown");//固定值
            object.put("cell", new CellInfoReader().getCellInfo(context));
            object.put("coun", mCoun);
            object.put("dh", h_screen + "");
            object.put("dm", mBuild);
            object.put("dns", "unknown");  //固定值
            object.put("dw", w_screen + "");
            object.put("dn", mDm);
            // On M and later the permission is checked first and a SecurityException is caught
            // locally, so the rest of the keys are still written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    object.put("imei", "unknown");
                } else {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        try {
                            object.put("imei", tm.getDeviceId() == null ? "unknown" : tm.getDeviceId());
                        } catch (SecurityException e) {
                            object.put("imei", "unknown");
                        }
                    } else {
                        object.put("imei", "unknown");
                    }
                }
            } else {
                // Below M there is no local catch, so a SecurityException here goes to the outer
                // catch and stops every later key.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    object.put("imei", tm.getDeviceId() == null ? "unknown" : tm.getDeviceId());
                } else {
                    object.put("imei", "unknown");
                }
            }

            object.put("lang", mLang);
            object.put("mac", "unknown");  //固定值
            object.put("mems", "unknown");  //固定值
            object.put("ostype", mOstype);
            object.put("osver", release + "");
            object.put("py", "unknown");  //固定值
            // org.json removes a key when it is given a null value, so "ssId" and "route" are left
            // out when no WifiManager is available.
            object.put("ssId", getAddress(context));
            object.put("route", getMacAddress(context));
            object.put("ts", System.currentTimeMillis() + "");
            object.put("vendor", pn);
            // The app label is sent through GT3GeetestUtilsBind.md5, not as plain text.
            object.put("app", GT3GeetestUtilsBind.md5(ap));
            object.put("gt3", gt3_version);
            // A JSON object: the quoted IPv6 address ("" when none), then the getLocalIpAddress
            // entries.
            object.put("ip", "{\"ipv6\":" + JSONObject.quote(getHostIpv6()) + getLocalIpAddress() + "}");
            object.put("androidId", getAndroidID(context));
            SharedPreferences preferences = context.getSharedPreferences("mydata", Context.MODE_PRIVATE);
            // Falls back to "unknown" when no uuid is stored under the "mydata" preferences.
            object.put("uuid", preferences.getString("uuid", "unknown"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * get the android id.
     *
     * @param context context
     * @return the android id
     */

    public static String getAndroidID(Context context) {
        // The value stays "unknown" only if the settings lookup throws.
        String android_id = "unknown";
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return android_id;
    }

    /**
     * Returns null when getWifiInfo finds no WifiManager.
     */
    public static String getMacAddress(Context context) {
        String macAddress = null;
        WifiInfo wifiInfo = getWifiInfo(context);
        if (null != wifiInfo) {
            macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }

    /**
     * Returns the SSID of the current connection, or null when there is no WifiInfo.
     */
    public static String getAddress(Context context) {
        String address = null;
        WifiInfo wifiInfo = getWifiInfo(context);
        if (null != wifiInfo) {
            address = wifiInfo.getSSID();
        }
        return address;
    }

    /**
     * Returns null when the Wi-Fi system service is unavailable; getMacAddress and getAddress both
     * depend on this.
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        if (null != wifiManager) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        return wifiInfo;
    }

    private static float checkBattery(Context con) {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without leaving a receiver registered.
        Intent batteryInfoIntent = con.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        float mbattery;
        if (batteryInfoIntent != null) {
            int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Level is scaled to a percentage, e.g. level 42 with scale 50 gives 84.0; missing
            // extras default to level 0 and scale 100, which gives 0.0.
            mbattery = 100.0F * level / scale;
        } else {
            // With no battery intent, 0 is reported, the same as an empty battery.
            mbattery = 0;
        }

        return mbattery;
    }

    /**
     * Reports true only for landscape orientation.
     */
    public static boolean isScreenChange(Context context) {

        Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置信息

        int ori = mConfiguration.orientation; //获取屏幕方向

        if (ori == Configuration.ORIENTATION_LANDSCAPE) {

            return true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {

            return false;
        }

        // Any orientation other than landscape or portrait, such as undefined, also gives false.
        return false;
    }
}
