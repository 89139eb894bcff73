/*
 * Counts app launches in private preferences and, on the seventh launch, shows a one-time dialog
 * asking the user to rate the app in the store. The flag that stops further prompts is stored
 * before the dialog is shown, so neither declining nor dismissing it brings it back.
 */
package com.eltatia.tunnel.procode.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void onAppLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false))
            return;
        // The count starts from 0, so launches 1 to 6 only store the new value and the seventh
        // reaches the threshold.
        long launches = prefs.getLong("launch_count", 0) + 1;
        prefs.edit().putLong("launch_count", launches).apply();
        if (launches >= LAUNCHES_UNTIL_PROMPT) {
            prefs.edit().putBoolean("dontshowagain", true).apply();
            new AlertDialog.Builder(context).setTitle("Rate this app")
                    .setMessage("If you enjoy it, please take a moment to rate it.")
                    .setPositiveButton("Rate", (d, w) -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))))
                    .setNegativeButton("No, thanks", null).show();
        }
    }
}
