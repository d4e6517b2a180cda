package com.adventnet.me.appmanager;

/**
 * Plug-in checks asked by the server's authentication side.
 */
public class AppManagerAuthUtil {

    public static boolean isAppManagerInstalled() {
        return CommonUtil.isAppManagerInstalled();
    }
}
