package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

/**
 * A probe's channel to its central server.
 */
public interface SPPRegionalCommIfc {

	void initialize(Properties props) throws Exception;

	/** Sends the data to central and returns central's answer. */
	DataObject write(DataObject data) throws Exception;
}
