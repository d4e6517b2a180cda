/*
 * A serializable envelope whose payload is fixed at construction. Region, notification type,
 * priority and operation are set afterwards and stay 0 until set.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.Serializable;

/**
 * The data a probe and central exchange: its payload and how central is to
 * handle it.
 */
public class DataObject implements Serializable {

	/**
	 * An explicit id, so deserialization does not rely on a computed one; changing it makes
	 * objects serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int regionID;
	private int notificationType;
	private int dataPriority;
	private int operation;
	/**
	 * The payload must itself be serializable, or serializing the envelope throws
	 * NotSerializableException.
	 */
	private final Object objectData;

	public DataObject(Object objectData) {
		this.objectData = objectData;
	}

	public void setRegionID(int regionID) {
		this.regionID = regionID;
	}

	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public void setDataPriority(int dataPriority) {
		this.dataPriority = dataPriority;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public int getOperation() {
		return operation;
	}

	public Object getObjectData() {
		return objectData;
	}
}
