/*
 * Holds two server base URLs as static strings that stay reassignable.
 */
package com.cyvetro.wowweewebrtc.rovioserver;

public class RovioServerConfig {

    public static String ROVIO_SERVER_URL="https://api.robot-service.example/";
    public static String ROVIO_PUBLIC_SERVER="https://public.robot-service.example/";


}
