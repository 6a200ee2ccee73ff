/*
 * The default server root; its trailing slash makes relative request paths such as beacons resolve
 * beneath it.
 */
package io.alderix.sdk;

public class Constants {

    public static final String DEFAULT_BASE_URL = "https://api.alderix.io/";
}
