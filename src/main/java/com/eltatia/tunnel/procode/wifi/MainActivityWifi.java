/*
 * Shows a small screen built in code, without a layout file, that tells the user to turn on the
 * hotspot, prints this device's address from Utils.getIpAddress and opens the system tethering
 * settings when the button is pressed.
 */
package com.eltatia.tunnel.procode.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.Utils;

public class MainActivityWifi extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Tethering");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        TextView info = new TextView(this);
        info.setText("Turn on the hotspot to share this device's connection.\nThis device: " + Utils.getIpAddress());
        Button open = new Button(this);
        open.setText("Open hotspot settings");
        // The Settings tethering screen is named as an explicit component, so no app chooser
        // appears.
        open.setOnClickListener(v -> startActivity(new Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings")));
        root.addView(info);
        root.addView(open);
        setContentView(root);
    }
}
