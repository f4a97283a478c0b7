package com.torvevik.alert.entity;

public class WifiDetails {

	public String fromMACAddress;
	public String toMACAddress;
	public int fromSignalStrength;
	public int toSignalStrength;
	public String timeStamp;

	/**
	 * @return the fromMACAddress
	 */
	public String getFromMACAddress() {
		return fromMACAddress;
	}

	/**
	 * @param fromMACAddress the fromMACAddress to set
	 */
	public void setFromMACAddress(String fromMACAddress) {
		this.fromMACAddress = fromMACAddress;
	}

	
	public String getToMACAddress() {
		return toMACAddress;
	}

	
	public void setToMACAddress(String toMACAddress) {
		this.toMACAddress = toMACAddress;
	}

	/**
	 * @return the fromSignalStrength
	 */
	public int getFromSignalStrength() {
		return fromSignalStrength;
	}

	/**
	 * @param fromSignalStrength the fromSignalStrength to set
	 */
	public void setFromSignalStrength(int fromSignalStrength) {
		this.fromSignalStrength = fromSignalStrength;
	}

	/**
	 * @return the toSignalStrength
	 */
	public int getToSignalStrength() {
		return toSignalStrength;
	}

	/**
	 * @param toSignalStrength the toSignalStrength to set
	 */
	public void setToSignalStrength(int toSignalStrength) {
		this.toSignalStrength = toSignalStrength;
	}

	/**
	 * @return the timeStamp
	 */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

}
