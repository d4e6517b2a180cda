/*
 * Wraps Properties as the payload of a new DataObject, leaving every other field 0.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

public class DataObjectUtil {

	public static DataObject getDataObject(Properties props) {
		return new DataObject(props);
	}
}
