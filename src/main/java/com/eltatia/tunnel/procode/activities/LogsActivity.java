package com.eltatia.tunnel.procode.activities;

import com.eltatia.tunnel.procode.logger.JcLogs;

/** The form's log link opens the same log screen as the drawer's. */
public class LogsActivity extends JcLogs {
}
