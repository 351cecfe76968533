/*
 * Application subclass that, at process start, stores the application context, a device MAC string
 * and the version name in static fields for other classes to read, then seeds default preferences.
 * Devices whose MAC begins with one of four listed prefixes get hardware decoding, multicast and
 * autostart turned on when any of those keys is unset. A connected Wi-Fi network then forces
 * multicast off. getVersion reads mContext, so the context must be assigned before it runs.
 */
package ru.sollevia.iptv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class AppDelegate extends Application {

    /**
     * Null until onCreate runs; getContext returns this value as is.
     */
    private static Context mContext;

    public static String MacAddress;
    public static String Version;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        MacAddress = getMacAddr();
        Version = getVersion();

        // All three keys are written together, so if only one is missing, the other two are reset
        // to true as well.
        if (MacAddress.startsWith("A8:F9:4B") || MacAddress.startsWith("60:1E:02") ||
                MacAddress.startsWith("E0:D9:E3") || MacAddress.startsWith("F8:F0:82")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (!sharedPref.contains("decoder_hardware") || !sharedPref.contains("multicast") || !sharedPref.contains("autostart")) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("decoder_hardware", true);
                editor.putBoolean("multicast", true);
                editor.putBoolean("autostart", true);
                editor.apply();
            }
        }

        // Runs after the seeding above, so on Wi-Fi multicast ends up false even on a freshly
        // seeded device. Any exception, such as a null network info, skips this step silently.
        try {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.isConnected()) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("multicast", false);
                editor.apply();
            }
        } catch (Exception ignored){}

    }

    public static Context getContext() {
        return mContext;
    }

    private static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only wlan* and eth* interfaces are considered; the first one that yields a
                // non-empty hardware address wins.
                if (nif.getName().toLowerCase().startsWith("wlan") || nif.getName().toLowerCase().startsWith("eth")) {
                    try {
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            continue;
                        }

                        // Each byte becomes two uppercase hex digits plus a colon, e.g. bytes
                        // 0x0A,0xB1 give "0A:B1:" before the trailing colon is removed below.
                        StringBuilder address = new StringBuilder();
                        for (byte b : macBytes) {
                            address.append(String.format("%02X", b & 0xFF));
                            address.append(":");
                        }

                        // An empty address array leaves the builder empty, so the loop moves on to
                        // the next interface.
                        if (address.length() > 0) {
                            address.deleteCharAt(address.length() - 1);
                            return address.toString();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Returned when no matching interface gives an address or enumeration throws.
        return "02:00:00:00:00:00";
    }

    /**
     * Returns the package versionName, or an empty string if the package lookup fails.
     */
    private static String getVersion() {
        String version = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

}
