/*
 * Sends an error message both to Android's log under the tag VPN and to LogManager's in-app log.
 */
package com.eltatia.tunnel.procode.logger;

import android.util.Log;

public class LogHelper {
    public static void e(String message) {
        Log.e("VPN", message);
        LogManager.log(message);
    }
}
