package com.adventnet.me.appmanager.install;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

public class APMPluginConstants {

	/** The server home as the plug-in, installed in its folder under it, sees it. */
	public static final String PLUGIN_ROOT_FOLDER_PATH = PureUtils.homeDir
			+ "AppManager" + File.separator + "..";

	public enum STATUS {
		INSTALLATION_INPROGRESS, PREREQUISITE_CHECK_FAILED
	}

	public enum EDITIONS {
		CENTRAL, PROBE, STANDALONE
	}
}
