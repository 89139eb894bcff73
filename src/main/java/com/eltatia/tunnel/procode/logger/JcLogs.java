/*
 * Log viewer activity: it shows a scrollable text view, replays the lines LogManager already holds
 * when created, and appends new lines while resumed, since it listens only between onResume and
 * onPause. Each line is parsed as HTML before display.
 */
package com.eltatia.tunnel.procode.logger;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

public class JcLogs extends Activity implements LogManager.Listener {
    protected TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Logs");
        text = new TextView(this);
        text.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        for (String line : LogManager.getLines())
            onLogLine(line);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogManager.addListener(this);
    }

    @Override
    protected void onPause() {
        // Lines logged while paused do not appear until the activity is recreated and replays the
        // stored list.
        LogManager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onLogLine(String line) {
        text.append(Html.fromHtml(line));
        text.append("\n");
    }
}
