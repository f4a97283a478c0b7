/*
 * Address, port and identity of a device, all held as strings and starting empty, so nothing here
 * checks that the port is numeric.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	public String ipAddress;
	public String portNo;
	public String deviceId;
	public String serialKey;
	public String deviceName;

	public DeviceInfo() {
		ipAddress = "";
		portNo = "";
		deviceId = "";
		serialKey = "";
		deviceName = "";

	}
}
