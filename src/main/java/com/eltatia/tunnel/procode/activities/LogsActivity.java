/*
 * The log screen, which takes all of its display and live-update behaviour from JcLogs unchanged.
 */
package com.eltatia.tunnel.procode.activities;

import com.eltatia.tunnel.procode.logger.JcLogs;

public class LogsActivity extends JcLogs {
}
