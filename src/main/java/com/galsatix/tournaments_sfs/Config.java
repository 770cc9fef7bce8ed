/*
 * Server addresses and ports: a release host, a debug host, a main port and a media port.
 */
package com.galsatix.tournaments_sfs;

public class Config {
    public static final String SFS_HOST = "203.0.113.12";
    public static final String SFS_HOST_DEBUG = "203.0.113.69";
    public static final int SFS_PORT = 9933;
    public static final int SFS_MEDIA_PORT = 8080;
}
