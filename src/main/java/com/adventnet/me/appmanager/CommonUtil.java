package com.adventnet.me.appmanager;

public class CommonUtil {

	public static boolean isWindows = System.getProperty("os.name")
			.toLowerCase().startsWith("windows");
}
