package com.quadarix.app.mono.management.alarm_settings

/**
 * File-private constant, so only code in this file can use it.
 */
private const val ALERT_SOUND = "alertsSound"
