/*
 * Checks made by the dialog code before it loads: whether any network interface is up, whether the
 * dialog's show flag is stored, and the request URL built from the manifest's server setting.
 */
package app.dialog.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkHelper {
    /** The manifest's {@code <meta-data>} setting that holds the app's server address. */
    public static final String SERVER_URL = "app.dialog.SERVER_URL";

    /** Some network interface is up and is not the loopback one. */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces gives null when there are no interfaces; the loop then ends and
            // the method returns false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces also counts as no network.
            e.printStackTrace();
        }
        return false;
    }

    /** The "dialog_info" preferences hold show = 1, the flag that the dialog's button action 1 writes. */
    public static boolean isNoticeCached(Activity activity) {
        // A flag that was never written reads as 0, so nothing counts as cached.
        return activity.getSharedPreferences("dialog_info", Context.MODE_PRIVATE).getInt("show", 0) == 1;
    }

    /** The server address from the manifest setting, followed by the given text. */
    public static String buildRequestUrl(Activity activity, String path) throws PackageManager.NameNotFoundException {
        // path is appended with no separator, so the setting and the path together must form the
        // URL. A missing setting makes getString return null, and Java writes that as the text
        // null at the front.
        return activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(SERVER_URL) + path;
    }

    /** No decoder: gives back the text it is given. */
    public static String decodeText(String text) {
        return text;
    }
}
