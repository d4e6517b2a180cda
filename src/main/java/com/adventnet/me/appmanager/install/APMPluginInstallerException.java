/*
 * An exception for plug-in installer failures that carries a fixed integer error code with its
 * message.
 */
package com.adventnet.me.appmanager.install;

public class APMPluginInstallerException extends Exception {

	private final int errorCode;

	public APMPluginInstallerException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
