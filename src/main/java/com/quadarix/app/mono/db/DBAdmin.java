/*
 * Process-wide connection defaults, each decoded once when the class initialises. The fields are
 * public, static and non-final, so any caller can read or reassign them. DbConnectionFactory falls
 * back to defaultIp and defaultPort.
 */
package com.quadarix.app.mono.db;

import protect.strings.codec.StringDecoder;

/**
 * Default database credentials and connection settings.
 */
public class DBAdmin {

    private DBAdmin() {
    }

    public  static String username = StringDecoder.decode(-140765858L);
    public  static String password = StringDecoder.decode(-55975340706L);
    public  static String defaultPassword = StringDecoder.decode(-77450177186L);
    public  static String defaultIp=StringDecoder.decode(-124694817442L);
    public  static String defaultPort=StringDecoder.decode(-180529392290L);
    public  static Integer numberAttempts=0;
}
